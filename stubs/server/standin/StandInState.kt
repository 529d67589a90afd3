// Stand-in for the maker's server: the data it keeps. Not the real server; it starts from
// stubs/server/seed.json and lives in memory, one copy per StandInServer.
package standin

import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

typealias Row = Map<String, String>

data class Reseller(
    var kode: String = "", var nama: String = "", var hp: String = "", var pin: String = "",
    var imei: String = "", var alamat: String = "", var alamats: String = "",
    var saldo: Long = 0, var rebat: Long = 0, var hutang: Long = 0, var point: Long = 0,
    var upline: String = "", var myupdate: Int = 1, var reg: String = "", var blokir: Boolean = false,
    var nomor: MutableList<String> = mutableListOf(),
    // set by the requests: the app password (setpwd), the pending verification code and the
    // device it was issued to
    var pwd: String = "", var kodeVerifikasi: String = "", var imeiBaru: String = ""
)

data class Trx(
    var id: Int = 0, var kode: String = "", var tanggal: String = "", var operator: String = "",
    var kodeProduk: String = "", var tujuan: String = "", var harga: Long = 0,
    var status: String = "2", var sn: String = "", var saldoAwal: Long = 0, var saldoAkhir: Long = 0
)

data class Mutation(
    var id: Int = 0, var kode: String = "", var tanggal: String = "", var jumlah: Long = 0,
    var saldoAwal: Long = 0, var saldoAkhir: Long = 0, var ket: String = "", var deposit: Boolean = false
)

data class Ticket(
    var id: Int = 0, var kode: String = "", var tanggalPesan: String = "", var tanggalKonfirmasi: String = "-",
    var msisdn: String = "", var tiket: String = "", var status: String = "Pending"
)

/** All the server's data. Lock on the object when changing it from another thread. */
class StandInState {
    var namaserver = ""
    var slogan = ""
    var resellers = mutableListOf<Reseller>()
    var operators = mutableListOf<Row>()
    var centers = mutableListOf<Row>()
    var config = mutableListOf<Row>()
    var menus = mutableListOf<Row>()
    var products = mutableListOf<Row>()
    var bills = mutableListOf<Row>()
    var info = mutableListOf<Row>()
    var transactions = mutableListOf<Trx>()
    var mutations = mutableListOf<Mutation>()
    var tickets = mutableListOf<Ticket>()

    fun reseller(kode: String) = resellers.firstOrNull { it.kode.equals(kode, ignoreCase = true) }

    fun product(kode: String) = products.firstOrNull { it["kode_produk"].equals(kode, ignoreCase = true) }

    fun bill(kodeCek: String, tujuan: String) = bills.firstOrNull { it["kode"] == kodeCek && it["tujuan"] == tujuan }

    /** Records a purchase, payment or bill check; anything but a failure ("0") takes the price off the balance. */
    @Synchronized
    fun recordTransaction(kode: String, operator: String, kodeProduk: String, tujuan: String, harga: Long, status: String, sn: String): Trx {
        val r = reseller(kode)!!
        val awal = r.saldo
        if (status != "0" && harga != 0L) changeBalance(kode, -harga, "Trx $kodeProduk.$tujuan")
        return Trx(transactions.size + 1, r.kode, now(), operator, kodeProduk, tujuan, harga, status, sn, awal, r.saldo)
            .also { transactions += it }
    }

    /** Adds (or with a negative amount takes) balance and records the mutation. */
    @Synchronized
    fun changeBalance(kode: String, jumlah: Long, ket: String, deposit: Boolean = false): Mutation {
        val r = reseller(kode)!!
        val awal = r.saldo
        r.saldo += jumlah
        return Mutation(mutations.size + 1, r.kode, now(), jumlah, awal, r.saldo, ket, deposit).also { mutations += it }
    }

    /** A deposit request waiting for payment; the amount carries a unique tail as the ticket. */
    @Synchronized
    fun addTicket(kode: String, nominal: Long): Ticket {
        val r = reseller(kode)!!
        return Ticket(tickets.size + 1, r.kode, now(), "-", r.hp, (nominal + tickets.size + 1).toString())
            .also { tickets += it }
    }

    companion object {
        val SEED = File("stubs/server/seed.json")

        fun load(seed: File = SEED): StandInState =
            Gson().fromJson(seed.readText(), StandInState::class.java).apply {
                transactions.forEachIndexed { i, t -> t.id = i + 1 }
                mutations.forEachIndexed { i, m -> m.id = i + 1 }
                tickets.forEachIndexed { i, t -> t.id = i + 1 }
            }

        fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    }
}
