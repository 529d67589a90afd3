// Stand-in for the maker's chat center, not the real one: logs in to the chat server as the center
// JID (config 17 before the ';'), reads each message a reseller's chat account (localpart = reseller
// code) sends, parses it by the templates the stand-in serves (menu kode_cek/kode_bayar/opr, config
// 2 deposit, 3 transfer, 5 downline registration), changes the StandInState and answers
// "SUKSES ..."/"BERHASIL ..." or "GAGAL <reason>", the words the app's screens look for.
package standin

import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.packet.StanzaError
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smackx.iqregister.AccountManager
import org.jxmpp.jid.impl.JidCreate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

class ChatCenter(private val server: StandInServer, private val password: String = "centerpw") {
    private val state get() = server.state
    private var connection: XMPPTCPConnection? = null

    /** Registers the center's account in-band unless it exists, logs in and answers every message. */
    fun start() {
        val jid = JidCreate.entityBareFrom(state.config.last { it["id"] == "17" }["format"]!!.substringBefore(";"))
        val c = server.chatConnection()
        c.connect()
        val accounts = AccountManager.getInstance(c)
        accounts.sensitiveOperationOverInsecureConnection(true)
        try {
            accounts.createAccount(jid.localpart, password)
        } catch (e: XMPPException.XMPPErrorException) {
            if (e.stanzaError.condition != StanzaError.Condition.conflict) throw e
        }
        ChatManager.getInstanceFor(c).addIncomingListener { from, message, chat ->
            chat.send(synchronized(state) { answer(from.localpart.toString(), message.body.trim()) })
        }
        c.login(jid.localpart, password)
        connection = c
    }

    fun stop() {
        connection?.disconnect()
        connection = null
    }

    private enum class Job { BUY, CHECK, PAY, DEPOSIT, TRANSFER, REGISTER }

    private class Parse(val job: Job, val row: Row, val v: Map<String, String>)

    /** Every template the stand-in serves, with the job a message of that form asks for. */
    private fun templates(): List<Triple<Job, Row, String>> {
        val config = { id: String, job: Job -> state.config.filter { it["id"] == id }.map { Triple(job, it, it["format"].orEmpty()) } }
        return config("5", Job.REGISTER) + config("3", Job.TRANSFER) + config("2", Job.DEPOSIT) + state.menus.flatMap {
            val bill = it["type"] == "4" || it["type"] == "5"
            listOf(Triple(if (bill) Job.CHECK else Job.BUY, it, it["kode_cek"].orEmpty())) +
                if (bill) listOf(Triple(Job.PAY, it, it["kode_bayar"].orEmpty()), Triple(Job.PAY, it, it["opr"].orEmpty())) else emptyList()
        }.filter { it.third.length > 5 }
    }

    /** Matches the text against the template, each [placeholder] capturing its value. */
    private fun parse(template: String, text: String): Map<String, String>? {
        val holes = Regex("\\[(\\w+)]").findAll(template).toList()
        var pattern = ""
        var at = 0
        for (h in holes) {
            pattern += Regex.escape(template.substring(at, h.range.first)) + "(" + when (h.groupValues[1]) {
                "namaresellerbaru", "alamat" -> ".+?"
                "nopelanggan", "payment" -> "\\w*"
                "hpresellerbaru" -> "\\+?\\d+"
                "nominal", "n", "selisih" -> "\\d+"
                else -> "\\w+"
            } + ")"
            at = h.range.last + 1
        }
        val m = Regex(pattern + Regex.escape(template.substring(at)), RegexOption.IGNORE_CASE).matchEntire(text) ?: return null
        return holes.mapIndexed { i, h -> h.groupValues[1] to m.groupValues[i + 1] }.toMap()
    }

    private fun operatorOf(tujuan: String) = state.operators.firstOrNull { tujuan.take(4) in it["hlr"].orEmpty().split(",") }?.get("nama")

    /** A product by its code, or a nominal ("10") as the regular product of the number's operator. */
    private fun product(kode: String, tujuan: String) = state.product(kode) ?: state.products.firstOrNull {
        kode.all(Char::isDigit) && it["type_nya"] == "1" && it["operator"] == operatorOf(tujuan) && it["kode_produk"] == it["kode_nya"] + kode
    }

    /** The code a bill is kept under: the menu's check template with CEK<code> for [kode], up to the first ".". */
    private fun billCode(p: Parse) = p.row["kode_cek"].orEmpty().replace("[kode]", "CEK" + p.v["kode"]).substringBefore(".")

    /** Whether the template's code names something this row offers, so that one of several like templates is picked. */
    private fun known(p: Parse): Boolean {
        val codes = p.row["oprs"].orEmpty().split(";").map { it.substringBefore(" (").trim() }
        return when (p.job) {
            Job.BUY -> product(p.v["kode"].orEmpty(), p.v["tujuan"].orEmpty()) != null
            Job.CHECK, Job.PAY -> p.row["type"] == "4" ||
                codes.any { (if (p.job == Job.CHECK) "CEK$it" else it).equals(p.v["kode"], ignoreCase = true) }
            else -> true
        }
    }

    private fun answer(user: String, text: String): String {
        val r = state.reseller(user) ?: return "GAGAL akun $user tidak terdaftar"
        if (r.blokir) return "GAGAL akun ${r.kode} diblokir"
        val parses = templates().mapNotNull { (job, row, t) -> parse(t, text)?.let { Parse(job, row, it) } }
        val p = parses.firstOrNull(::known) ?: return parses.firstOrNull()?.v?.get("kode")
            ?.let { "GAGAL produk $it untuk ${parses[0].v["tujuan"]} tidak tersedia" } ?: "GAGAL format pesan tidak dikenal"
        if (p.v["pin"] != r.pin) return "GAGAL PIN salah"
        val v = p.v.withDefault { "" }
        return when (p.job) {
            Job.BUY -> buy(r, product(v.getValue("kode"), v.getValue("tujuan"))!!, v.getValue("tujuan"))
            Job.CHECK -> {
                val code = text.substringBefore(".")
                val bill = state.bill(code, v.getValue("tujuan")) ?: return "GAGAL tagihan $code ${v["tujuan"]} tidak ditemukan"
                state.recordTransaction(r.kode, p.row["nama"].orEmpty(), code, v.getValue("tujuan"), 0, "1", "")
                "SUKSES $code ${bill["tujuan"]} a/n ${bill["nama"]} periode ${bill["periode"]} tagihan ${rp(bill["nominal"]!!.toLong())}. Saldo ${rp(r.saldo)}"
            }
            Job.PAY -> pay(r, p, text.substringBefore("."))
            Job.DEPOSIT -> {
                val nominal = v.getValue("nominal").toLongOrNull()?.takeIf { it > 0 } ?: return "GAGAL nominal ${v["nominal"]} tidak sah"
                val t = state.addTicket(r.kode, nominal)
                "BERHASIL tiket deposit ${r.kode}: transfer tepat ${rp(t.tiket.toLong())} (${rp(nominal)} + kode unik ${t.tiket.toLong() - nominal}), status ${t.status}"
            }
            Job.TRANSFER -> transfer(r, state.reseller(v.getValue("kodereseller")), v.getValue("nominal").toLongOrNull() ?: 0, v.getValue("payment").uppercase())
            Job.REGISTER -> register(r, v)
        }
    }

    private fun buy(r: Reseller, p: Row, tujuan: String): String {
        val harga = p["harga"]!!.toLong()
        val operator = p["operator"].orEmpty()
        if (state.operators.any { it["nama"] == operator } && operatorOf(tujuan) != operator)
            return "GAGAL nomor $tujuan bukan nomor $operator"
        val failure = when {
            p["status"] != "1" -> "GAGAL ${p["nama_produk"]} sedang gangguan"
            r.saldo < harga -> "GAGAL saldo ${rp(r.saldo)} tidak cukup untuk ${p["nama_produk"]} ${rp(harga)}"
            else -> null
        }
        val t = state.recordTransaction(r.kode, operator, p["kode_produk"]!!, tujuan, harga, if (failure == null) "1" else "0", if (failure == null) serial() else "")
        return failure ?: "SUKSES ${p["nama_produk"]} (${t.kodeProduk}) ke $tujuan harga ${rp(harga)} SN: ${t.sn}. Sisa saldo ${rp(t.saldoAkhir)}"
    }

    /** Pays the open bill: the amount must be the bill's; the balance pays it and the bill is closed. */
    private fun pay(r: Reseller, p: Parse, kode: String): String {
        val tujuan = p.v["tujuan"].orEmpty()
        val bill = state.bill(billCode(p), tujuan) ?: return "GAGAL tidak ada tagihan ${billCode(p)} $tujuan yang belum dibayar"
        val nominal = bill["nominal"]!!.toLong()
        if (p.v["nominal"] != null && p.v["nominal"]!!.toLong() != nominal)
            return "GAGAL nominal ${p.v["nominal"]} tidak sama dengan tagihan ${rp(nominal)}"
        if (r.saldo < nominal) return "GAGAL saldo ${rp(r.saldo)} tidak cukup untuk tagihan ${rp(nominal)}"
        val t = state.recordTransaction(r.kode, p.row["nama"].orEmpty(), kode, tujuan, nominal, "1", serial())
        state.bills.remove(bill)
        return "SUKSES bayar $kode $tujuan a/n ${bill["nama"]} periode ${bill["periode"]} ${rp(nominal)} SN: ${t.sn}. Sisa saldo ${rp(t.saldoAkhir)}"
    }

    /** Cash ("") or debt ("H") moves the amount to the downline; "B" takes it back as payment of the downline's debt. */
    private fun transfer(r: Reseller, d: Reseller?, nominal: Long, payment: String): String {
        if (d == null || d.upline != r.kode) return "GAGAL ${d?.kode ?: "ID"} bukan downline ${r.kode}"
        if (nominal <= 0) return "GAGAL nominal transfer kosong"
        val (from, to) = when (payment) {
            "", "H" -> r to d
            "B" -> if (d.hutang < nominal) return "GAGAL hutang ${d.kode} hanya ${rp(d.hutang)}" else d to r
            else -> return "GAGAL cara bayar $payment tidak dikenal"
        }
        if (from.saldo < nominal) return "GAGAL saldo ${from.kode} ${rp(from.saldo)} tidak cukup"
        val kind = mapOf("" to "Cash", "H" to "Hutang", "B" to "Bayar hutang")[payment]
        state.changeBalance(from.kode, -nominal, "Transfer $kind ke ${to.kode}")
        state.changeBalance(to.kode, nominal, "Transfer $kind dari ${from.kode}", deposit = to == d)
        d.hutang += if (payment == "H") nominal else if (payment == "B") -nominal else 0
        return "BERHASIL transfer $kind ${rp(nominal)} ${from.kode} ke ${to.kode} ${to.nama}. Saldo ${r.kode} ${rp(r.saldo)}, " +
            "saldo ${d.kode} ${rp(d.saldo)}, hutang ${d.kode} ${rp(d.hutang)}"
    }

    /** Creates the downline's account under the sender, with a new PIN told in the reply. */
    private fun register(r: Reseller, v: Map<String, String>): String {
        val kode = v.getValue("koderesellerbaru").uppercase()
        val hp = v.getValue("hpresellerbaru").replace(Regex("^\\+?62"), "0")
        if (state.reseller(kode) != null) return "GAGAL ID $kode sudah terdaftar"
        if (state.resellers.any { it.hp == hp }) return "GAGAL HP $hp sudah terdaftar"
        val d = Reseller(kode, v.getValue("namaresellerbaru"), hp, "%04d".format(Random.nextInt(10000)), alamat = v.getValue("alamat"),
            upline = r.kode, reg = StandInState.now().take(10), nomor = mutableListOf(hp))
        state.resellers += d
        return "BERHASIL registrasi downline ${d.kode} ${d.nama} HP ${d.hp} upline ${r.kode} selisih ${v["selisih"]}, PIN ${d.pin}"
    }

    private fun serial() = SimpleDateFormat("yyMMddHHmmss", Locale.US).format(Date()) + "%04d".format(state.transactions.size + 1)

    private fun rp(n: Long) = "Rp" + "%,d".format(Locale.US, n).replace(',', '.')
}
