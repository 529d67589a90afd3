/*
 * Checks ArsSatuDbHelper and the package's top-level helpers against the test application's
 * database. Each test writes rows through the helper, then asserts what helper queries and package
 * functions such as buildDeviceTokens, getCenterJid, sendChatMessage and formatRupiah read back.
 * The tests cover token strings built from the reseller row, config lookups by id, operator,
 * center, menu and product queries, unread notification counts and rupiah text formatting, showing
 * that these functions share the helper's tables.
 */
package unnamed

import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val db = ArsSatuDbHelper(ctx)

    @Test
    fun resellerRowFeedsTheTokenBuilders() {
        // With no reseller row, both builders and the IMEI reader return empty strings.
        assertEquals("", buildDeviceTokens(ctx))
        assertEquals("", getDeviceImei(ctx))
        db.insertReseller("RS01", "081234", "1234", "")
        // The fields are joined with "~", with one at each end. The empty IMEI leaves "~~" at the
        // end, and the short form drops that last field.
        assertEquals("~RS01~081234~1234~~", buildDeviceTokens(ctx))
        assertEquals("~RS01~081234~1234~", buildDeviceTokensShort(ctx))
        assertEquals("0", getDeviceImei(ctx))
        // Every config token is "0" until updateJabber. After it, the middle two become the JID
        // and the password.
        assertEquals("~0~0~0~0~", buildConfigTokens(ctx))
        db.updateImei("RS01", "IMEI9")
        db.updateJabber("rs01@j011.chat.example", "RS01", "secret")
        db.updateReseller("RS01", "Toko", "Jl. A", "50000", "1", "2", "3", "4", "5", "6", "7", "UP", "Kota", "Slogan", "Server", "8", "9", "10", "1")
        assertEquals("IMEI9", getDeviceImei(ctx))
        assertEquals("~0~rs01@j011.chat.example~secret~0~", buildConfigTokens(ctx))
        val full = db.getResellersFull().single()
        assertEquals(listOf("Toko", "50000", "Server"), listOf(full.namaReseller, full.deposit, full.namaServer))
        assertEquals("0", getPrimaryAccount(ctx))
        // After a row with an empty code is added, the builder returns "" again, so it reads the
        // later row.
        db.insertReseller("", "0", "0", "0")
        assertEquals("", buildDeviceTokens(ctx))
    }

    @Test
    fun configOperatorsCentersAndMenus() {
        db.saveConfig(15, "mode", "1")
        db.saveConfig(7, "grid", "")
        db.saveConfig(17, "chat", "center@j011.chat.example;cs@j011.chat.example")
        // Saving id 15 again replaces the earlier value, so the later "0" is read.
        db.saveConfig(15, "mode", "0")
        assertEquals(0, getCode15(ctx))
        // An empty value reads as 0, and an unknown id reads as "".
        assertEquals(0, getCodeForId("7", ctx))
        assertEquals("", getValueForId("99", ctx))
        // Config 17 is split on ";", giving the center JID first and the CS JID second.
        assertEquals("center@j011.chat.example", getCenterJid(ctx))
        assertEquals("cs@j011.chat.example", getCsJid(ctx))

        db.saveOperator(1, "TELKOMSEL", "0811,0812")
        db.saveOperator(2, "INDOSAT", "0814,0815")
        // "0812" matches inside TELKOMSEL's comma-separated prefix list.
        assertEquals(listOf("TELKOMSEL"), db.getOperatorByHlr("0812").map { it.operator })
        assertEquals(2, db.getOperators().size)
        db.saveCenter(1, "0811000", "TELKOMSEL", 1)
        assertEquals(listOf("0811000"), db.getCenterByOpr("TELKOMSEL").map { it.operator })
        assertEquals(0, db.getCenterByOpr("XL").size)

        db.saveMenu(1, "Pulsa", 1, 1, "", "", "icm_1", "", 2, "", "", 10, "Prabayar", 1, 1)
        db.saveMenu(2, "Data", 1, 1, "", "", "icm_2", "", 1, "", "", 10, "Prabayar", 1, 1)
        db.saveMenu(3, "PLN", 1, 4, "CEK.[nopelanggan]", "BYR.[nopelanggan]", "icm_3", "", 1, "PLN", "", 20, "Tagihan", 1, 2)
        // Data sorts before Pulsa; among the arguments the two rows differ only in the ninth, 1
        // against 2. getMenu(1, 0) returns each group name once.
        assertEquals(listOf("Data", "Pulsa"), db.getMenu(0, 10).map { it.nama })
        assertEquals(listOf("Prabayar", "Tagihan"), db.getMenu(1, 0).map { it.nmKelompok })
        assertEquals("BYR.[nopelanggan]", db.getMenu(0, 20).single().kodeBayar)
    }

    @Test
    fun productsByOperatorAndCategory() {
        db.saveProduk(1, "S10", "PULSA 10", 10500, "TELKOMSEL", 1, "", "")
        db.saveProduk(2, "SD1", "DATA 1GB", 5000, "TELKOMSEL", 1, "", "")
        db.saveProduk(3, "I5", "PULSA 5", 5500, "INDOSAT", 0, "", "")
        // SD1 at 5000 comes before S10 at 10500. "Semua Operator" returns products of all
        // operators.
        assertEquals(listOf("SD1", "S10"), db.getProdukByOperator("TELKOMSEL").map { it.denomination })
        assertEquals(3, db.getProdukByOperator("Semua Operator").size)
        assertEquals(listOf("S10"), db.getProdukByLike("REGULER", "TELKOMSEL").map { it.denomination })
        assertEquals(listOf("DATA 1GB"), db.getProdukByLike("DATA", "TELKOMSEL").map { it.note })
        db.deleteProdukByOperator("TELKOMSEL")
        assertEquals(listOf("I5"), db.getProdukByOperator("Semua Operator").map { it.denomination })
    }

    @Test
    fun unreadNotificationsAndChats() {
        db.insertNotifikasi("SUKSES", "2026-01-01 10:00:00", 1)
        val second = db.insertNotifikasi("GAGAL", "2026-01-01 10:01:00", 1)
        db.insertNotifikasi("info", "2026-01-01 10:02:00", 2)
        // Counts come back as strings, and only status 1 rows are unread. The third insert has
        // status 2 and is not counted.
        assertEquals("2", db.countUnreadNotifikasi())
        db.markNotifikasiRead(second.toString())
        assertEquals("1", db.countUnreadNotifikasi())
        // Newest first. Deleting status "1" then removes only SUKSES, the one still unread.
        assertEquals(listOf("info", "GAGAL", "SUKSES"), db.getNotifikasi().map { it.pesan })
        db.deleteNotifikasiByStatus("1")
        assertEquals(2, db.getNotifikasi().size)

        db.saveConfig(17, "chat", "center@j011.chat.example;cs@j011.chat.example")
        // A message from the center JID is stored as a notification, raising the count to 2. One
        // from the CS JID goes to the chat list.
        sendChatMessage(ctx, "BERHASIL", 1, "center@j011.chat.example")
        sendChatMessage(ctx, "halo", 1, "cs@j011.chat.example")
        assertEquals("2", db.countUnreadNotifikasi())
        assertEquals(listOf("halo"), db.getChat2().map { it.pesan })
    }

    @Test
    fun rupiahAndTerbilang() {
        // Digits are grouped in threes with dots, and input with a non-digit gives "0".
        assertEquals("1.500.000", formatRupiah("1500000"))
        assertEquals("0", formatRupiah("12a"))
        val amount = EditText(ctx)
        val words = TextView(ctx)
        attachTerbilangWatcher(amount, words)
        // The watcher reformats the typed amount in place and writes the words. Clearing the
        // amount clears the words.
        amount.setText("1500")
        assertEquals("1.500", amount.text.toString())
        assertEquals("seribu lima ratus", words.text.toString())
        amount.setText("2.111.015")
        assertEquals("dua juta seratus sebelas ribu lima belas", words.text.toString())
        amount.setText("")
        assertEquals("", words.text.toString())
    }
}
