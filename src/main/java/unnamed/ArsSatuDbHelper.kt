/*
 * Keeps a single SQLite database file holding reseller, product, operator, center, config,
 * bookkeeping, notification, chat and menu tables, and exposes helpers that write rows through
 * ContentValues and read them back into model objects. Schema strings are built partly from the
 * companion-object constants and executed in onCreate, while onUpgrade only adds the menu table.
 * Save methods call replace with a caller-supplied id, so saving again overwrites rather than
 * duplicates, while insert methods let SQLite assign the id. Read methods walk every row of a
 * cursor inside use, so the cursor is closed, and most return a list that is empty when nothing
 * matches.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens arssatu.db at schema version 4 with the default cursor factory; raising that number is
 * what makes onUpgrade run on devices that already have the file.
 */
class ArsSatuDbHelper(context: Context) : SQLiteOpenHelper(context, "arssatu.db", null, 4) {

    // Table schemas
    private val createResellerSql: String =
        "CREATE TABLE if not exists " + tableReseller + " (" + idColumn + " integer PRIMARY KEY autoincrement," +
                kodeResellerColumn + " text," +
                noHpColumn + " text," +
                pinColumn + " text," +
                imeiColumn + " text," +
                "nama_reseller text," +
                "alamat text," +
                "deposit NUMERIC," +
                "rebat NUMERIC," +
                "hutang NUMERIC," +
                "point NUMERIC," +
                "jml_downline NUMERIC," +
                "jml_trxs NUMERIC," +
                "jml_trxt NUMERIC," +
                "jml_trxg NUMERIC," +
                "upline text," +
                "myupdate NUMERIC," +
                "alamats text," +
                "slogan text," +
                "namaserver text," +
                "jml_trxsv NUMERIC," +
                "jml_trxtv NUMERIC," +
                "jml_trxgv NUMERIC," +
                "pwd text," +
                "pwdisi text," +
                "no_sms_center text," +
                "id_jabber text," +
                "pwd_jabber text," +
                "reg NUMERIC)"


    /**
     * Rows here normally carry the id passed to saveProduk, so autoincrement only assigns a key
     * when a row arrives without one.
     */
    private val createProdukSql: String =
        "CREATE TABLE if not exists TABLE_PRODUK (" + "id" + " integer PRIMARY KEY autoincrement," + "kode_produk" + " text," + "nama_produk" + " text," + "harga" + " NUMERIC," + "operator" + " text," + "status NUMERIC," +
                "type_nya" + " text," + "kode_nya" + " text)"


    /**
     * saveCenter writes its second argument into nomor and its third into opr, and getCenterByOpr
     * filters on opr.
     */
    private val createCenterSql: String =
        "CREATE TABLE if not exists TABLE_CENTER (" + "id" + " integer PRIMARY KEY autoincrement," + "nomor" + " text," + "opr" + " text," + "status NUMERIC)"


    /**
     * hlr holds the text that getOperatorByHlr searches with a substring LIKE; nama is what the
     * operator lookups return.
     */
    private val createOperatorSql: String =
        "CREATE TABLE if not exists TABLE_OPERATOR (" + "id" + " integer PRIMARY KEY autoincrement," + "nama" + " text," + "hlr" + " text)"

    /**
     * getConfigById reads back the format column for a given id.
     */
    private val createConfigSql: String =
        "CREATE TABLE if not exists TABLE_CONFIG (" + "id" + " integer PRIMARY KEY autoincrement," + "nama" + " text," + "format" + " text)"

    /**
     * Created in onCreate and emptied by deletePembukuan; no method in this class inserts into it.
     */
    private val createPembukuanSql: String =
        "CREATE TABLE if not exists TABLE_PEMBUKUAN (" + "id" + " integer PRIMARY KEY autoincrement," + "induk" + " text," + "uraian" + " text," + "harga" + " NUMERIC,status NUMERIC)"

    private val createDownlineSql: String =
        "CREATE TABLE if not exists TABLE_DOWNLINE (" + "kode" + " text  PRIMARY KEY ," + "nama" + " text,saldo" + " NUMERIC," + "rebat" + " NUMERIChutang NUMERIC)"

    /**
     * status is written as "0" by insertNotifikasi and as "1" by markNotifikasiRead, and
     * countUnreadNotifikasi counts rows with status 0 and typenya 1.
     */
    private val createNotifikasiSql: String =
        "CREATE TABLE if not exists TABLE_NOTIFIKASI (" + "id" + " integer PRIMARY KEY autoincrement," + "pesann" + " text," + "tanggal" + " datetime,status NUMERIC,typenya NUMERIC)"

    /**
     * TABLE_CHAT and TABLE_CHAT2 share the same layout, with no status column, so
     * insertChat/insertChat2 and getChat/getChat2 are mirror pairs that differ only in table name.
     */
    private val createChatSql: String =
        "CREATE TABLE if not exists TABLE_CHAT (" + "id" + " integer PRIMARY KEY autoincrement," + "pesann" + " text," + "tanggal" + " datetime,typenya NUMERIC)"

    private val createChat2Sql: String =
        "CREATE TABLE if not exists TABLE_CHAT2 (" + "id" + " integer PRIMARY KEY autoincrement," + "pesann" + " text," + "tanggal" + " datetime,typenya NUMERIC)"

    /**
     * Each row holds both a menu entry and its group columns (id_kelompok, nm_kelompok,
     * status_kelompok, urut_kelompok), so getMenu can list one group's entries or one row per
     * group from the same table.
     */
    private val createMenuSql: String =
        "CREATE TABLE if not exists TABLE_MENU (" + "id" + " integer PRIMARY KEY autoincrement," + "nama" + " text,status integer,type integer," +
                "kode_cek text,kode_bayar text,icon text,url text,urut integer,opr text,oprs text,id_kelompok integer,nm_kelompok text," +
                "status_kelompok integer,urut_kelompok integer)"

    /**
     * Runs only when the database file does not exist yet; the null-safe apply skips every
     * statement if db is null, and the if not exists clauses make each statement harmless when its
     * table is already present.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.apply {
            execSQL(createResellerSql)
            execSQL(createProdukSql)
            execSQL(createOperatorSql)
            execSQL(createCenterSql)
            execSQL(createConfigSql)
            execSQL(createPembukuanSql)
            execSQL(createNotifikasiSql)
            execSQL(createMenuSql)
            execSQL(createChatSql)
            execSQL(createChat2Sql)
        }
    }

    /**
     * Dispatches on the target version alone and ignores oldVersion: moving to 4 creates
     * TABLE_MENU, while any other newVersion leaves the schema untouched. db is asserted non-null
     * here, so a null would throw NullPointerException.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        when (newVersion) {
            4 -> db!!.execSQL(createMenuSql)
        }
    }

    /**
     * replace inserts the row, or deletes the row with the same id and inserts the new values, so
     * two calls with id 5 leave one row holding the second call's data. Returns the new row id, or
     * -1 when SQLite reports an error.
     */
    fun saveProduk(id: Int, vKode: String, vNama: String, harga: Int, vOperator: String, status: Int, vType_Nya: String, vKode_Nya: String): Long {
        val values = ContentValues().apply {
            put("id", id)
            put("kode_produk", vKode)
            put("nama_produk", vNama)
            put("harga", harga)
            put("operator", vOperator)
            put("status", status)
            put("type_nya", vType_Nya)
            put("kode_nya", vKode_Nya)
        }
        return writableDatabase.replace("TABLE_PRODUK", null, values)
    }

    /**
     * vKode ends up in nomor and vNama in opr, so the value given as vNama is the one
     * getCenterByOpr must be called with.
     */
    fun saveCenter(id: Int, vKode: String, vNama: String, status: Int): Long {
        val values = ContentValues().apply {
            put("id", id)
            put("nomor", vKode)
            put("opr", vNama)
            put("status", status)
        }
        return writableDatabase.replace("TABLE_CENTER", null, values)
    }

    /**
     * vStatus lands in the nama column that getOperators and getOperatorByHlr return, and vHlr is
     * the text those substring searches match against.
     */
    fun saveOperator(id: Int, vStatus: String, vHlr: String): Long {
        val values = ContentValues().apply {
            put("id", id)
            put("nama", vStatus)
            put("hlr", vHlr)
        }
        return writableDatabase.replace("TABLE_OPERATOR", null, values)
    }

    /**
     * Replacing on id keeps one format per id, which is why getConfigById yields at most one
     * entry.
     */
    fun saveConfig(id: Int, vNama: String, vFormat: String): Long {
        val values = ContentValues().apply {
            put("id", id)
            put("nama", vNama)
            put("format", vFormat)
        }
        return writableDatabase.replace("TABLE_CONFIG", null, values)
    }

    /**
     * The fifteen parameters map one-to-one onto TABLE_MENU columns; because replace works per id,
     * entries absent from a new save stay in the table until deleteMenu clears it.
     */
    fun saveMenu(
        id: Int,
        nama: String,
        status: Int,
        type: Int,
        kode_cek: String,
        kode_bayar: String,
        icon: String,
        url: String,
        urut: Int,
        opr: String,
        oprs: String,
        idKelompok: Int,
        nm_kelompok: String,
        statusKelompok: Int,
        urutKelompok: Int
    ): Long {
        val values = ContentValues().apply {
            put("id", id)
            put("nama", nama)
            put("status", status)
            put("type", type)
            put("kode_cek", kode_cek)
            put("kode_bayar", kode_bayar)
            put("icon", icon)
            put("url", url)
            put("urut", urut)
            put("opr", opr)
            put("oprs", oprs)
            put("id_kelompok", idKelompok)
            put("nm_kelompok", nm_kelompok)
            put("status_kelompok", statusKelompok)
            put("urut_kelompok", urutKelompok)
        }
        return writableDatabase.replace("TABLE_MENU", null, values)
    }

    /**
     * Unlike the save methods this uses plain insert without an id, so ID_ is assigned by
     * autoincrement and two calls with the same code create two rows, both of which the
     * KODE_RESELLER updates would then change. Every other column is seeded with "-" or "0", so
     * reads straight after insert find placeholders rather than null.
     */
    fun insertReseller(vKodeReseller: String, vNoHp: String, vPin: String, vImei: String): Long {
        val values = ContentValues().apply {
            put(kodeResellerColumn, vKodeReseller)
            put(noHpColumn, vNoHp)
            put(pinColumn, vPin)
            put(imeiColumn, vImei)
            put("nama_reseller", "-")
            put("alamat", "-")
            // Numeric columns receive the string "0"; NUMERIC affinity makes SQLite store it as
            // the integer 0.
            put("deposit", "0")
            put("rebat", "0")
            put("hutang", "0")
            put("point", "0")
            put("jml_downline", "0")
            put("jml_trxs", "0")
            put("jml_trxt", "0")
            put("jml_trxg", "0")
            put("upline", "-")
            put("myupdate", "0")
            put("alamats", "-")
            put("slogan", "-")
            put("namaserver", "-")
            put("jml_trxsv", "0")
            put("jml_trxtv", "0")
            put("jml_trxgv", "0")
            put("pwd", "0")
            put("pwdisi", "0")
            put("no_sms_center", "0")
            put("id_jabber", "0")
            put("pwd_jabber", "0")
            put("reg", "0")
        }
        return writableDatabase.insert(tableReseller, null, values)
    }

    /**
     * New notifications start with status "0", counted as unread by countUnreadNotifikasi until
     * markNotifikasiRead sets "1". tanggal is stored exactly as given, and getNotifikasi orders by
     * id, not by this text.
     */
    fun insertNotifikasi(vPesann: String, vTanggal: String, typenya: Int): Long {
        val values = ContentValues().apply {
            put("pesann", vPesann)
            put("tanggal", vTanggal)
            put("status", "0")
            put("typenya", typenya)
        }
        return writableDatabase.insert("TABLE_NOTIFIKASI", null, values)
    }

    /**
     * Returns the autoincremented row id, or -1 on error; getChat2 reads rows back by ascending
     * id, which is insertion order.
     */
    fun insertChat2(vPesann: String, vTanggal: String, typenya: Int): Long {
        val values = ContentValues().apply {
            put("pesann", vPesann)
            put("tanggal", vTanggal)
            put("typenya", typenya)
        }
        return writableDatabase.insert("TABLE_CHAT2", null, values)
    }

    /**
     * Same as insertChat2 but for TABLE_CHAT, which getChat reads back oldest first.
     */
    fun insertChat(vPesann: String, vTanggal: String, typenya: Int): Long {
        val values = ContentValues().apply {
            put("pesann", vPesann)
            put("tanggal", vTanggal)
            put("typenya", typenya)
        }
        return writableDatabase.insert("TABLE_CHAT", null, values)
    }

    /**
     * Each delete with a null where clause removes every row of its table and returns the number
     * removed; "TABLE_RS" is the same name as tableReseller.
     */
    fun deleteReseller() = writableDatabase.delete("TABLE_RS", null, null)
    fun deleteProduk() = writableDatabase.delete("TABLE_PRODUK", null, null)
    /**
     * Removes only the products whose operator equals opr exactly, bound as an argument rather
     * than spliced into the SQL.
     */
    fun deleteProdukByOperator(opr: String) = writableDatabase.delete("TABLE_PRODUK", "operator=?", arrayOf(opr))
    fun deleteConfig() = writableDatabase.delete("TABLE_CONFIG", null, null)
    fun deleteMenu() = writableDatabase.delete("TABLE_MENU", null, null)
    fun deleteOperator() = writableDatabase.delete("TABLE_OPERATOR", null, null)
    fun deleteCenter() = writableDatabase.delete("TABLE_CENTER", null, null)
    fun deletePembukuan() = writableDatabase.delete("TABLE_PEMBUKUAN", null, null)
    fun deleteNotifikasi() = writableDatabase.delete("TABLE_NOTIFIKASI", null, null)
    fun deleteChat() = writableDatabase.delete("TABLE_CHAT", null, null)
    fun deleteChat2() = writableDatabase.delete("TABLE_CHAT2", null, null)
    /**
     * vKode is bound as text, but the INTEGER affinity of id converts it, so "12" matches the row
     * with id 12.
     */
    fun deleteNotifikasiById(vKode: String) = writableDatabase.delete("TABLE_NOTIFIKASI", "id=?", arrayOf(vKode))
    /**
     * Passing "1" clears notifications already marked read, and "0" clears the unread ones.
     */
    fun deleteNotifikasiByStatus(vKode: String) = writableDatabase.delete("TABLE_NOTIFIKASI", "status=?", arrayOf(vKode))

    /**
     * Returns the number of rows changed, 0 when no notification has that id.
     */
    fun markNotifikasiRead(vKode: String): Int = writableDatabase.update(
        "TABLE_NOTIFIKASI",
        ContentValues().apply { put("status", "1") },
        "id=?",
        arrayOf(vKode)
    )

    /**
     * Changes every row with this code, because KODE_RESELLER is not a unique column.
     */
    fun updateImei(vKode: String, vImei: String): Int = writableDatabase.update(
        "TABLE_RS",
        ContentValues().apply { put("IMEI", vImei) },
        "KODE_RESELLER=?",
        arrayOf(vKode)
    )

    /**
     * Same row matching as updateImei; myupdate is otherwise left alone by updateReseller.
     */
    fun updateMyUpdate(vKode: String, myupdate: Int): Int = writableDatabase.update(
        "TABLE_RS",
        ContentValues().apply { put("myupdate", myupdate) },
        "KODE_RESELLER=?",
        arrayOf(vKode)
    )

    /**
     * Overwrites the profile and counter columns but not NO_HP, PIN, IMEI, pwd, pwdisi, id_jabber,
     * pwd_jabber, no_sms_center or myupdate; several of these are changed through updateImei,
     * updatePwd, updateJabber and updateMyUpdate instead.
     */
    fun updateReseller(
        vKode: String,
        vNama: String,
        vAlamat: String,
        vDeposit: String,
        vRebat: String,
        vHutang: String,
        vPoint: String,
        vJDownline: String,
        vJTs: String,
        vJTt: String,
        vJTg: String,
        vUpline: String,
        vAlamats: String,
        vSlogan: String,
        vNamaServer: String,
        vJTsv: String,
        vJTtv: String,
        vJTgv: String,
        vReg: String
    ): Int = writableDatabase.update(
        "TABLE_RS",
        ContentValues().apply {
            put("nama_reseller", vNama)
            put("alamat", vAlamat)
            put("deposit", vDeposit)
            put("rebat", vRebat)
            put("hutang", vHutang)
            put("point", vPoint)
            put("jml_downline", vJDownline)
            put("jml_trxs", vJTs)
            put("jml_trxt", vJTt)
            put("jml_trxg", vJTg)
            // Values arrive as strings; the NUMERIC columns convert well-formed numeric text and
            // store anything else as text.
            put("jml_trxsv", vJTsv)
            put("jml_trxtv", vJTtv)
            put("jml_trxgv", vJTgv)
            put("upline", vUpline)
            put("alamats", vAlamats)
            put("slogan", vSlogan)
            put("namaserver", vNamaServer)
            put("reg", vReg)
        },
        "KODE_RESELLER=?",
        arrayOf(vKode)
    )

    /**
     * The code argument sits between the two values: vPwd goes to pwd and vPwdi to pwdisi.
     */
    fun updatePwd(vPwd: String, vKode: String, vPwdi: String): Int = writableDatabase.update(
        "TABLE_RS",
        ContentValues().apply {
            put("pwd", vPwd)
            put("pwdisi", vPwdi)
        },
        "KODE_RESELLER=?",
        arrayOf(vKode)
    )

    /**
     * Same argument order as updatePwd, but vPwd is written to id_jabber and vPwdi to pwd_jabber.
     */
    fun updateJabber(vPwd: String, vKode: String, vPwdi: String): Int = writableDatabase.update(
        "TABLE_RS",
        ContentValues().apply {
            put("id_jabber", vPwd)
            put("pwd_jabber", vPwdi)
        },
        "KODE_RESELLER=?",
        arrayOf(vKode)
    )

    /**
     * Reads only the four key columns of every reseller row, with no where clause or ordering, so
     * row order is whatever SQLite returns.
     */
    fun getResellers(): List<RegistrationInfo> {
        val users = mutableListOf<RegistrationInfo>()
        readableDatabase.query(
            tableReseller,
            arrayOf(kodeResellerColumn, noHpColumn, pinColumn, imeiColumn),
            null, null, null, null, null
        ).use { cursor ->
            if (cursor.count != 0 && cursor.moveToFirst() && cursor.count > 0) {
                // moveToFirst has already put the cursor on the first row, so the do-while reads
                // it before testing moveToNext; a plain while(moveToNext) would skip it.
                do {
                    users += RegistrationInfo(
                        accountCode = cursor.getString(cursor.getColumnIndex(kodeResellerColumn)),
                        phoneNumber = cursor.getString(cursor.getColumnIndex(noHpColumn)),
                        pin = cursor.getString(cursor.getColumnIndex(pinColumn)),
                        imei = cursor.getString(cursor.getColumnIndex(imeiColumn))
                    )
                } while (cursor.moveToNext())
            }
        }
        return users
    }

    /**
     * One credential record per reseller row: pwd maps to password, id_jabber to memberId,
     * pwd_jabber to secondaryPassword and pwdisi to transactionPassword. No method in this class
     * writes no_sms_center after insertReseller seeds it with "0".
     */
    fun getJabberAccounts(): List<AccountCredentials> {
        val accounts = mutableListOf<AccountCredentials>()
        readableDatabase.query(
            "TABLE_RS",
            arrayOf("pwd", "id_jabber", "pwd_jabber", "pwdisi", "no_sms_center"),
            null, null, null, null, null
        ).use { cursor ->
            if (cursor.count != 0 && cursor.moveToFirst() && cursor.count > 0) {
                do {
                    accounts += AccountCredentials(
                        password = cursor.getString(cursor.getColumnIndex("pwd")),
                        memberId = cursor.getString(cursor.getColumnIndex("id_jabber")),
                        secondaryPassword = cursor.getString(cursor.getColumnIndex("pwd_jabber")),
                        transactionPassword = cursor.getString(cursor.getColumnIndex("pwdisi")),
                        noSmsCenter = cursor.getString(cursor.getColumnIndex("no_sms_center"))
                    )
                } while (cursor.moveToNext())
            }
        }
        return accounts
    }

    /**
     * Newest first, since ids grow with each insert; selecting all columns lets getColumnIndex
     * find every name read below.
     */
    fun getNotifikasi(): List<InboxMessage> {
        val notifications = mutableListOf<InboxMessage>()
        readableDatabase.rawQuery("SELECT  * FROM TABLE_NOTIFIKASI ORDER BY id desc", null).use { cursor ->
            if (cursor.count != 0 && cursor.moveToFirst() && cursor.count > 0) {
                do {
                    notifications += InboxMessage(
                        id = cursor.getString(cursor.getColumnIndex("id")),
                        pesan = cursor.getString(cursor.getColumnIndex("pesann")),
                        tanggal = cursor.getString(cursor.getColumnIndex("tanggal")),
                        status = cursor.getString(cursor.getColumnIndex("status")),
                        typenya = cursor.getInt(cursor.getColumnIndex("typenya"))
                    )
                } while (cursor.moveToNext())
            }
        }
        return notifications
    }

    /**
     * Oldest first. The status field of each message is filled from typenya, so it always holds
     * the same value as typenya here.
     */
    fun getChat(): List<InboxMessage> {
        val notifications = mutableListOf<InboxMessage>()
        readableDatabase.rawQuery("SELECT  * FROM TABLE_CHAT ORDER BY id asc", null).use { cursor ->
            if (cursor.count != 0 && cursor.moveToFirst() && cursor.count > 0) {
                do {
                    notifications += InboxMessage(
                        id = cursor.getString(cursor.getColumnIndex("id")),
                        pesan = cursor.getString(cursor.getColumnIndex("pesann")),
                        tanggal = cursor.getString(cursor.getColumnIndex("tanggal")),
                        status = cursor.getString(cursor.getColumnIndex("typenya")),
                        typenya = cursor.getInt(cursor.getColumnIndex("typenya"))
                    )
                } while (cursor.moveToNext())
            }
        }
        return notifications
    }

    /**
     * Same mapping and ordering as getChat, read from TABLE_CHAT2.
     */
    fun getChat2(): List<InboxMessage> {
        val notifications = mutableListOf<InboxMessage>()
        readableDatabase.rawQuery("SELECT  * FROM TABLE_CHAT2 ORDER BY id asc", null).use { cursor ->
            if (cursor.count != 0 && cursor.moveToFirst() && cursor.count > 0) {
                do {
                    notifications += InboxMessage(
                        id = cursor.getString(cursor.getColumnIndex("id")),
                        pesan = cursor.getString(cursor.getColumnIndex("pesann")),
                        tanggal = cursor.getString(cursor.getColumnIndex("tanggal")),
                        status = cursor.getString(cursor.getColumnIndex("typenya")),
                        typenya = cursor.getInt(cursor.getColumnIndex("typenya"))
                    )
                } while (cursor.moveToNext())
            }
        }
        return notifications
    }

    /**
     * The literal "Semua Operator" selects the unfiltered query, so an operator stored under that
     * exact name could not be fetched on its own; any other value is an exact operator match. Both
     * queries sort by operator, then harga ascending, so prices 10000 and 5000 for one operator
     * come back 5000 first.
     */
    fun getProdukByOperator(opr: String): List<Product> {
        val notifications = mutableListOf<Product>()
        val selectQuery = if (opr == "Semua Operator") {
            "SELECT  * FROM TABLE_PRODUK order by operator ASC, harga asc"
        } else {
            "SELECT  * FROM TABLE_PRODUK WHERE operator = ? order by operator ASC, harga asc"
        }
        // The arguments must stay in step with the placeholders: null for the query without ?, one
        // element for the filtered one.
        val selectionArgs = if (opr == "Semua Operator") null else arrayOf(opr)
        readableDatabase.rawQuery(selectQuery, selectionArgs).use { cursor ->
            if (cursor.count != 0 && cursor.moveToFirst() && cursor.count > 0) {
                do {
                    notifications += Product(
                        kodeProduk = cursor.getString(cursor.getColumnIndex("kode_produk")),
                        namaProduk = cursor.getString(cursor.getColumnIndex("nama_produk")),
                        harga = cursor.getString(cursor.getColumnIndex("harga")),
                        operator = cursor.getString(cursor.getColumnIndex("operator")),
                        status = cursor.getString(cursor.getColumnIndex("status")),
                        typeNya = cursor.getString(cursor.getColumnIndex("type_nya")),
                        kodeNya = cursor.getString(cursor.getColumnIndex("kode_nya"))
                    )
                } while (cursor.moveToNext())
            }
        }
        return notifications
    }

    /**
     * With myLike "REGULER" it returns the operator's products whose nama_produk contains none of
     * the six listed words; otherwise products whose name contains myLike anywhere, e.g. "ABC"
     * becomes "%ABC%". SQLite LIKE ignores ASCII case, and % or _ inside myLike act as wildcards.
     * Neither branch sorts.
     */
    fun getProdukByLike(myLike: String, opr: String): List<Product> {
        val notifications = mutableListOf<Product>()
        val selectQuery = if (myLike == "REGULER") {
            "SELECT  * FROM TABLE_PRODUK WHERE  operator = ? AND  nama_produk not like '%DATA%' AND  nama_produk not like '%VOUCHER%' AND  nama_produk not like '%SMS%' AND  nama_produk not like '%TELEPON%' AND  nama_produk not like '%VCR%' AND  nama_produk not like '%TRANSFER%'"
        } else {
            "SELECT  * FROM TABLE_PRODUK WHERE nama_produk like ?  AND operator= ?"
        }
        // Pattern first, then operator, matching the placeholder order of the second query.
        val selectionArgs = if (myLike == "REGULER") arrayOf(opr) else arrayOf("%$myLike%", opr)
        readableDatabase.rawQuery(selectQuery, selectionArgs).use { cursor ->
            if (cursor.count != 0 && cursor.moveToFirst() && cursor.count > 0) {
                do {
                    notifications += Product(
                        kodeProduk = cursor.getString(cursor.getColumnIndex("kode_produk")),
                        namaProduk = cursor.getString(cursor.getColumnIndex("nama_produk")),
                        harga = cursor.getString(cursor.getColumnIndex("harga")),
                        operator = cursor.getString(cursor.getColumnIndex("operator")),
                        status = cursor.getString(cursor.getColumnIndex("status")),
                        typeNya = cursor.getString(cursor.getColumnIndex("type_nya")),
                        kodeNya = cursor.getString(cursor.getColumnIndex("kode_nya"))
                    )
                } while (cursor.moveToNext())
            }
        }
        return notifications
    }

    /**
     * Matches any operator whose hlr contains nOmor as a substring, so a short input can return
     * several names, and an empty nOmor becomes "%%" and matches every row with a non-null hlr.
     */
    fun getOperatorByHlr(nOmor: String): List<OperatorInfo> {
        val operators = mutableListOf<OperatorInfo>()
        readableDatabase.rawQuery("SELECT  * FROM TABLE_OPERATOR WHERE hlr like ?", arrayOf("%$nOmor%")).use { cursor ->
            if (cursor.count != 0 && cursor.moveToFirst() && cursor.count > 0) {
                do {
                    operators += OperatorInfo(operator = cursor.getString(cursor.getColumnIndex("nama")))
                } while (cursor.moveToNext())
            }
        }
        return operators
    }

    /**
     * Exact match on opr; the operator field of each OperatorModel is filled from the nomor
     * column.
     */
    fun getCenterByOpr(nOpr: String): List<OperatorModel> {
        val operators = mutableListOf<OperatorModel>()
        readableDatabase.rawQuery("SELECT  * FROM TABLE_CENTER WHERE opr=?", arrayOf(nOpr)).use { cursor ->
            if (cursor.count != 0 && cursor.moveToFirst() && cursor.count > 0) {
                do {
                    operators += OperatorModel(operator = cursor.getString(cursor.getColumnIndex("nomor")))
                } while (cursor.moveToNext())
            }
        }
        return operators
    }

    /**
     * Every operator name, unfiltered and unsorted, one entry per row, so a name saved under two
     * ids appears twice.
     */
    fun getOperators(): List<OperatorInfo> {
        val operators = mutableListOf<OperatorInfo>()
        readableDatabase.rawQuery("SELECT  * FROM TABLE_OPERATOR", null).use { cursor ->
            if (cursor.count != 0 && cursor.moveToFirst() && cursor.count > 0) {
                do {
                    operators += OperatorInfo(operator = cursor.getString(cursor.getColumnIndex("nama")))
                } while (cursor.moveToNext())
            }
        }
        return operators
    }

    /**
     * Reads every reseller column except ID_, the password, jabber, sms-center and reg columns.
     * Numeric columns are read with getString, so a deposit stored as 0 comes back as "0".
     */
    fun getResellersFull(): List<LocalServerItem> {
        val users = mutableListOf<LocalServerItem>()
        readableDatabase.query(
            tableReseller,
            arrayOf(
                kodeResellerColumn,
                noHpColumn,
                pinColumn,
                imeiColumn,
                "nama_reseller",
                "alamat",
                "deposit",
                "rebat",
                "hutang",
                "point",
                "jml_downline",
                "jml_trxs",
                "jml_trxt",
                "jml_trxg",
                "upline",
                "myupdate",
                "alamats",
                "slogan",
                "namaserver",
                "jml_trxsv",
                "jml_trxtv",
                "jml_trxgv"
            ),
            null, null, null, null, null
        ).use { cursor ->
            if (cursor.count != 0 && cursor.moveToFirst() && cursor.count > 0) {
                do {
                    users += LocalServerItem(
                        kodeReseller = cursor.getString(cursor.getColumnIndex(kodeResellerColumn)),
                        noHp = cursor.getString(cursor.getColumnIndex(noHpColumn)),
                        pin = cursor.getString(cursor.getColumnIndex(pinColumn)),
                        imei = cursor.getString(cursor.getColumnIndex(imeiColumn)),
                        namaReseller = cursor.getString(cursor.getColumnIndex("nama_reseller")),
                        alamat = cursor.getString(cursor.getColumnIndex("alamat")),
                        deposit = cursor.getString(cursor.getColumnIndex("deposit")),
                        rebat = cursor.getString(cursor.getColumnIndex("rebat")),
                        hutang = cursor.getString(cursor.getColumnIndex("hutang")),
                        point = cursor.getString(cursor.getColumnIndex("point")),
                        jmlDownline = cursor.getString(cursor.getColumnIndex("jml_downline")),
                        jmlTrxs = cursor.getString(cursor.getColumnIndex("jml_trxs")),
                        jmlTrxt = cursor.getString(cursor.getColumnIndex("jml_trxt")),
                        jmlTrxg = cursor.getString(cursor.getColumnIndex("jml_trxg")),
                        jmlTrxsv = cursor.getString(cursor.getColumnIndex("jml_trxsv")),
                        jmlTrxtv = cursor.getString(cursor.getColumnIndex("jml_trxtv")),
                        jmlTrxgv = cursor.getString(cursor.getColumnIndex("jml_trxgv")),
                        upline = cursor.getString(cursor.getColumnIndex("upline")),
                        myupdate = cursor.getString(cursor.getColumnIndex("myupdate")),
                        alamats = cursor.getString(cursor.getColumnIndex("alamats")),
                        slogan = cursor.getString(cursor.getColumnIndex("slogan")),
                        namaServer = cursor.getString(cursor.getColumnIndex("namaserver"))
                    )
                } while (cursor.moveToNext())
            }
        }
        return users
    }

    /**
     * id is the primary key, so the list holds at most one entry, whose operator field carries the
     * format text; an unknown id gives an empty list.
     */
    fun getConfigById(nOmor: String): List<OperatorInfo> {
        val operators = mutableListOf<OperatorInfo>()
        readableDatabase.rawQuery("SELECT  * FROM TABLE_CONFIG WHERE id=?", arrayOf(nOmor)).use { cursor ->
            if (cursor.count != 0 && cursor.moveToFirst() && cursor.count > 0) {
                do {
                    operators += OperatorInfo(operator = cursor.getString(cursor.getColumnIndex("format")))
                } while (cursor.moveToNext())
            }
        }
        return operators
    }

    /**
     * mode 0 lists the entries of group idKelompok ordered by urut. Any other mode groups by
     * id_kelompok, so SQLite returns one arbitrary row per group, ordered by urut_kelompok; its
     * group columns describe the group only if every row of that group carries the same values.
     */
    fun getMenu(mode: Int, idKelompok: Int): List<MenuItem2> {
        val menus = mutableListOf<MenuItem2>()
        val selectQuery = if (mode == 0) {
            "SELECT  * FROM TABLE_MENU WHERE id_kelompok='$idKelompok' order by urut asc"
        } else {
            "SELECT * from TABLE_MENU group BY id_kelompok order by urut_kelompok asc"
        }
        readableDatabase.rawQuery(selectQuery, null).use { cursor ->
            if (cursor.count != 0 && cursor.moveToFirst() && cursor.count > 0) {
                do {
                    menus += MenuItem2(
                        id = cursor.getInt(cursor.getColumnIndex("id")),
                        nama = cursor.getString(cursor.getColumnIndex("nama")),
                        status = cursor.getInt(cursor.getColumnIndex("status")),
                        type = cursor.getInt(cursor.getColumnIndex("type")),
                        kodeCek = cursor.getString(cursor.getColumnIndex("kode_cek")),
                        kodeBayar = cursor.getString(cursor.getColumnIndex("kode_bayar")),
                        icon = cursor.getString(cursor.getColumnIndex("icon")),
                        url = cursor.getString(cursor.getColumnIndex("url")),
                        urut = cursor.getInt(cursor.getColumnIndex("urut")),
                        operator = cursor.getString(cursor.getColumnIndex("opr")),
                        operators = cursor.getString(cursor.getColumnIndex("oprs")),
                        kelompokId = cursor.getInt(cursor.getColumnIndex("id_kelompok")),
                        nmKelompok = cursor.getString(cursor.getColumnIndex("nm_kelompok")),
                        statusKelompok = cursor.getInt(cursor.getColumnIndex("status_kelompok")),
                        urutKelompok = cursor.getInt(cursor.getColumnIndex("urut_kelompok"))
                    )
                } while (cursor.moveToNext())
            }
        }
        return menus
    }

    /**
     * Counts rows with status 0 and typenya 1 by stepping through the cursor, then returns the
     * number as text, e.g. "3", or "0" when none match; unread notifications with any other
     * typenya are never counted.
     */
    fun countUnreadNotifikasi(): String {
        var count = 0
        readableDatabase.rawQuery("SELECT  * FROM TABLE_NOTIFIKASI WHERE status='0' and typenya='1'", null).use { cursor ->
            if (cursor.count != 0 && cursor.moveToFirst() && cursor.count > 0) {
                do {
                    count++
                } while (cursor.moveToNext())
            }
        }
        return count.toString()
    }

    /**
     * Names shared by createResellerSql, insertReseller and the reseller queries; the update and
     * delete methods spell "TABLE_RS", "KODE_RESELLER" and "IMEI" out literally, so renaming one
     * of these constants means changing those strings too.
     */
    companion object {
        private val tableReseller = "TABLE_RS"
        private val idColumn = "ID_"
        private val kodeResellerColumn = "KODE_RESELLER"
        private val noHpColumn = "NO_HP"
        private val pinColumn = "PIN"
        private val imeiColumn = "IMEI"
    }
}
