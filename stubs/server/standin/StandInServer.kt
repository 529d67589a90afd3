// Stand-in for the maker's server, not the real one: the main API (POST .../api1.php, form field
// "token" = StringCipher.encrypt("command~code~phone~pin~imei~time~arguments...")) and the backup
// server (POST /lovemom, plain fields key, m1..m5, which makes the chat account on the chat server
// by in-band registration). It answers from its StandInState, in the JSON keys of the app's models.
package standin

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.packet.StanzaError
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.iqregister.AccountManager
import org.jxmpp.jid.parts.Localpart
import unnamed.ApiEndpoints
import unnamed.AppConfig
import unnamed.StringCipher
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.random.Random

class StandInServer(
    val state: StandInState = StandInState.load(),
    var chatHost: String = "127.0.0.1",
    var chatPort: Int = 5222,
    var chatDomain: String = "j011.chat.example",
    /** Whether start() also starts the chat center (ChatCenter) on the chat server. */
    val center: Boolean = false
) {
    private var server: HttpServer? = null
    /** Commands (or "lovemom") answered with an error status and no JSON model, as a server in trouble does. */
    val failing = mutableSetOf<String>()
    private var chatCenter: ChatCenter? = null
    private val gson = GsonBuilder().serializeNulls().create()

    /** Listens on the loopback address; port 0 takes a free one. Returns the port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        if (center) chatCenter = ChatCenter(this).also { it.start() }
        return s.address.port
    }

    fun stop() {
        chatCenter?.stop()
        chatCenter = null
        server?.stop(0)
        server = null
    }

    /** Points the app's AppConfig.baseUrl and backupUrl at this server. */
    fun pointApp() {
        val port = server!!.address.port
        AppConfig.baseUrl = "http://127.0.0.1:$port/app/"
        AppConfig.backupUrl = "http://127.0.0.1:$port/"
    }

    private fun handle(ex: HttpExchange) {
        val form = ex.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=").decode() to it.substringAfter("=").decode() }
        val answer = synchronized(state) {
            when {
                ex.requestURI.path.endsWith("/lovemom") -> if ("lovemom" in failing) null else loveMom(form)
                ex.requestURI.path.endsWith("/api1.php") ->
                    StringCipher.decrypt(form["token"] ?: form.values.first()).split("~").let { if (it[0] in failing) null else api(it) }
                else -> null
            }
        }
        val body = gson.toJson(answer ?: mapOf("status" to "gagal", "message" to "tidak ada")).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (answer == null) 404 else 200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun String.decode() = URLDecoder.decode(this, "UTF-8")

    private fun api(f: List<String>): Any {
        val arg = { i: Int -> f.getOrElse(i) { "" } }
        when (f[0]) {
            ApiEndpoints.loginPath -> return login(arg(1), arg(2), arg(3), arg(4))
            ApiEndpoints.resendPath -> {
                val r = state.reseller(arg(1))?.takeIf { it.hp == arg(2) && it.pin == arg(3) }
                    ?: return status("gagal", "Data akun tidak cocok")
                if (r.blokir) return status("blokir", "Akun ${r.kode} diblokir")
                return status("terkirim", sendCode(r, arg(4)))
            }
            ApiEndpoints.verifyPath -> {
                // the request carries no account fields: the code alone tells whose it is
                val r = state.resellers.firstOrNull { it.kodeVerifikasi != "" && it.kodeVerifikasi == arg(6) }
                    ?: return status("vergagal", "Kode verifikasi salah")
                r.imei = r.imeiBaru
                r.kodeVerifikasi = ""
                return status("verberhasil", "Perangkat terverifikasi untuk ${r.kode}")
            }
            ApiEndpoints.registerPath -> return data(state.config.filter { it["id"] == "6" })
        }
        val r = state.reseller(arg(1))
        if (r == null || r.hp != arg(2) || r.pin != arg(3) || r.imei == "" || r.imei != arg(4))
            return status("gagal", "Akun atau perangkat tidak dikenal").plus("data" to emptyList<Any>())
        if (r.blokir) return status("blokir", "Akun ${r.kode} diblokir").plus("data" to emptyList<Any>())
        return when (f[0]) {
            ApiEndpoints.accountInfoPath -> status("benar", "ok").plus("data" to listOf(account(r)))
            ApiEndpoints.operatorPath -> data(state.operators)
            ApiEndpoints.centerPath -> data(state.centers)
            ApiEndpoints.configPath -> data(state.config)
            ApiEndpoints.menuPath -> data(state.menus)
            ApiEndpoints.latestInfoPath -> data(state.info)
            ApiEndpoints.unregisteredPath -> data(r.nomor.mapIndexed { i, hp -> mapOf("id" to "${i + 1}", "hp" to hp) })
            ApiEndpoints.unregistered2Path -> if (arg(6) in r.nomor) status("benar", "${arg(6)} terdaftar")
                else status("salah", "${arg(6)} belum terparalel")
            ApiEndpoints.productPricePath -> data(state.products.filter { it["operator"] == arg(6) }.ifEmpty { null })
            ApiEndpoints.setPasswordPath -> { r.pwd = arg(6); status("benar", "Password tersimpan") }
            ApiEndpoints.resetAllPath, ApiEndpoints.resetHardPath -> { r.imei = ""; status("benar", "Perangkat dilepas dari ${r.kode}") }
            ApiEndpoints.checkAllPath -> state.bill(arg(6), arg(7))?.let {
                status("benar", "ok") + mapOf("nominal" to it["nominal"], "html" to
                    "<div>Nama: ${it["nama"]}<br>No: ${it["tujuan"]}<br>Periode: ${it["periode"]}<br>Tagihan: ${it["nominal"]}</div>")
            } ?: (status("gagal", "Tagihan tidak ditemukan") + mapOf("nominal" to "0", "html" to "<div>Tagihan ${arg(7)} tidak ditemukan</div>"))
            ApiEndpoints.depositTicketPath -> page(state.tickets.filter { it.kode == r.kode }.reversed(), arg(8), arg(9)) { i, t ->
                mapOf("no_urut" to "$i", "tanggal_pesan" to t.tanggalPesan, "tanggal_konfirmasi" to t.tanggalKonfirmasi,
                    "msisdn" to t.msisdn, "tiket" to t.tiket, "status" to t.status)
            }
            ApiEndpoints.downlinePath -> page(downlines(r, arg(6)), arg(7), arg(8)) { i, d ->
                mapOf("no_urut" to "$i", "kode_reseller" to d.kode, "nama_reseller" to d.nama, "deposit" to "${d.saldo}",
                    "rebat" to "${d.rebat}", "hutang" to "${d.hutang}", "point" to "${d.point}",
                    "jml_downline" to "${state.resellers.count { it.upline == d.kode }}")
            }
            ApiEndpoints.myTrxPath -> page(trx(listOf(r.kode), arg(6), arg(7), arg(8), arg(9), arg(10)), arg(11), arg(12)) { i, t ->
                mapOf("no_urut" to "$i", "id" to "${t.id}", "status" to t.status, "tgl_transaksi" to t.tanggal,
                    "hp_member" to r.hp, "operator" to t.operator, "kode_produk" to t.kodeProduk, "hp_tujuan" to t.tujuan,
                    "harga_beli" to "${t.harga}", "saldo_awal" to "${t.saldoAwal}", "saldo_akhir" to "${t.saldoAkhir}",
                    "sn" to t.sn, "title" to state.namaserver, "footer" to state.slogan, "v1" to "TUJUAN~${t.tujuan}",
                    "v2" to "SN~${t.sn}", "adm" to "ADMIN~0", "tag" to "HARGA~0", "ttag" to "TOTAL~${t.harga}", "reff" to "${t.id}")
            }
            ApiEndpoints.downlineTrxPath -> page(trx(downlines(r, arg(6)).map { it.kode }, arg(7), arg(8), arg(9), arg(10), arg(11)), arg(12), arg(13)) { i, t ->
                mapOf("no_urut" to "$i", "kode_reseller" to t.kode, "nama_reseller" to state.reseller(t.kode)?.nama,
                    "tgl_transaksi" to t.tanggal, "kode_produk" to t.kodeProduk, "hp_tujuan" to t.tujuan, "harga_beli" to "${t.harga}",
                    "status" to t.status, "sn" to t.sn, "saldo_awal" to "${t.saldoAwal}", "saldo_akhir" to "${t.saldoAkhir}", "ket" to "")
            }
            ApiEndpoints.myDepositPath, ApiEndpoints.myMutationPath -> mutations(listOf(r.kode), f[0], arg(7), arg(8), arg(9), arg(10))
            ApiEndpoints.downlineDepositPath, ApiEndpoints.downlineMutationPath -> mutations(downlines(r, arg(6)).map { it.kode }, f[0], arg(7), arg(8), arg(9), arg(10))
            else -> status("gagal", "Perintah ${f[0]} tidak dikenal")
        }
    }

    private fun login(kode: String, hp: String, pin: String, imei: String): Map<String, Any?> {
        val r = state.reseller(kode)
        return when {
            r == null || r.hp != hp -> status("salahhp", "ID reseller atau nomor HP tidak terdaftar")
            r.pin != pin -> status("salahpin", "PIN salah")
            r.blokir -> status("blokir", "Akun ${r.kode} diblokir, hubungi CS")
            r.imei != "" && r.imei != imei -> status("imeiada", "Akun ${r.kode} sudah login di perangkat lain")
            r.imei != "" -> status("loginverhasil", "Selamat datang ${r.nama}")
            else -> status("verifikasi", sendCode(r, imei))
        }
    }

    /** Issues a 6-digit code for the device; the log stands in for the SMS. */
    private fun sendCode(r: Reseller, imei: String): String {
        r.kodeVerifikasi = "%06d".format(Random.nextInt(1000000))
        r.imeiBaru = imei
        println("kode verifikasi ${r.kodeVerifikasi} for ${r.kode}")
        return "Kode verifikasi dikirim ke ${r.hp}"
    }

    private fun account(r: Reseller): Map<String, String> {
        val trx = state.transactions.filter { it.kode == r.kode }
        val count = { s: String -> "${trx.count { it.status == s }}" }
        val sum = { s: String -> "${trx.filter { it.status == s }.sumOf { it.harga }}" }
        return mapOf("kode_reseller" to r.kode, "nama_reseller" to r.nama, "alamat" to r.alamat, "deposit" to "${r.saldo}",
            "rebat" to "${r.rebat}", "hutang" to "${r.hutang}", "point" to "${r.point}",
            "jml_downline" to "${state.resellers.count { it.upline == r.kode }}",
            "jml_trxs" to count("1"), "jml_trxt" to count("2"), "jml_trxg" to count("0"), "upline" to r.upline,
            "alamats" to r.alamats, "slogan" to state.slogan, "namaserver" to state.namaserver,
            "jml_trxsv" to sum("1"), "jml_trxtv" to sum("2"), "jml_trxgv" to sum("0"), "reg" to r.reg,
            "myupdate" to "${r.myupdate}")
    }

    /** The reseller's downlines, all of them ("semua" in any case) or the one picked. */
    private fun downlines(r: Reseller, pick: String) =
        state.resellers.filter { it.upline == r.kode && (pick.equals("semua", ignoreCase = true) || it.kode.equals(pick, ignoreCase = true)) }

    private fun trx(kodes: List<String>, operator: String, status: String, start: String, end: String, hp: String) =
        state.transactions.filter {
            it.kode in kodes && (operator == "semua" || operator == "" || it.operator == operator) &&
                (status == "semua" || it.status == status) && inRange(it.tanggal, start, end) && it.tujuan.contains(hp)
        }.reversed()

    /** Deposits (dep...) or all balance changes (mutasi...) of the resellers. */
    private fun mutations(kodes: List<String>, command: String, start: String, end: String, pageNo: String, size: String) =
        page(state.mutations.filter {
            it.kode in kodes && (it.deposit || command == ApiEndpoints.myMutationPath || command == ApiEndpoints.downlineMutationPath) && inRange(it.tanggal, start, end)
        }.reversed(), pageNo, size) { i, m ->
            mapOf("no_urut" to "$i", "kode_reseller" to m.kode, "nama_reseller" to state.reseller(m.kode)?.nama,
                "datetime_transaksi" to m.tanggal, "harga_beli" to "${abs(m.jumlah)}", "saldo_awal" to "${m.saldoAwal}",
                "saldo_akhir" to "${m.saldoAkhir}", "ket" to m.ket)
        }

    private fun inRange(tanggal: String, start: String, end: String): Boolean {
        val day = SimpleDateFormat("yyyy-M-d", Locale.US)
        return runCatching {
            val t = day.parse(tanggal.take(10))
            !t.before(day.parse(start)) && !t.after(day.parse(end))
        }.getOrDefault(true)
    }

    /** One page (1-based) of the rows, with the page and row counts the app reads; no rows give "data": null. */
    private fun <T> page(rows: List<T>, page: String, size: String, row: (Int, T) -> Map<String, String?>): Map<String, Any?> {
        val n = size.toIntOrNull()?.takeIf { it > 0 } ?: 10
        val p = page.toIntOrNull()?.takeIf { it > 0 } ?: 1
        val from = minOf((p - 1) * n, rows.size)
        return mapOf("jml_hal" to "${(rows.size + n - 1) / n}", "jml_data" to "${rows.size}",
            "data" to rows.subList(from, minOf(from + n, rows.size)).mapIndexed { i, t -> row(from + i + 1, t) }.ifEmpty { null })
    }

    private fun status(status: String, message: String) = mapOf<String, Any?>("status" to status, "message" to message)

    private fun data(rows: List<Any>?) = mapOf("status" to "benar", "data" to rows)

    /** Backup server: creates the reseller's chat account, with the security code (m5) as its password. */
    private fun loveMom(form: Map<String, String>): Map<String, Any?> {
        val user = form["m1"].orEmpty()
        val password = form["m5"].orEmpty()
        val reg = if (state.reseller(form["key"].orEmpty()) == null || user != form["key"] ||
            form["m3"] != "$user@$chatDomain") "regfiled" else chatAccount(user, password)
        return mapOf("status" to reg, "message" to "$reg ${form["m3"]}", "reg" to reg,
            "pwd_jabber" to password.takeIf { reg != "regfiled" })
    }

    fun chatConnection() = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
        .setXmppDomain(chatDomain).setHostAddress(InetAddress.getByName(chatHost)).setPort(chatPort)
        .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build())

    private fun chatAccount(user: String, password: String): String {
        val connection = chatConnection()
        return try {
            connection.connect()
            val accounts = AccountManager.getInstance(connection)
            accounts.sensitiveOperationOverInsecureConnection(true)
            try {
                accounts.createAccount(Localpart.from(user), password)
                "regnew"
            } catch (e: XMPPException.XMPPErrorException) {
                if (e.stanzaError.condition != StanzaError.Condition.conflict) throw e
                // the account exists: it is this reseller's only if the code logs in
                connection.login(user, password)
                "regada"
            }
        } catch (e: Exception) {
            println("lovemom $user: $e")
            "regfiled"
        } finally {
            connection.disconnect()
        }
    }
}
