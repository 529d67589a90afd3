/*
 * Top-level helpers used across screens: Jakarta-time timestamps, tilde-delimited token strings
 * read through ArsSatuDbHelper, amount formatting, TextWatcher wiring for amount and passcode
 * fields, routing of chat messages by contact, and choice of logo resources. Each database helper
 * creates a new ArsSatuDbHelper, walks every returned row and keeps the value from the last row it
 * sees, so the order in which the helper returns rows decides the result; getCenterJid and
 * getCsJid skip rows whose value is empty. The amount watchers reformat their EditText in
 * afterTextChanged while detached from it, then reattach, so their own setText does not re-enter
 * them. @file:JvmName lets Java callers reach these functions as static methods of AppUtilKt.
 */
@file:JvmName("AppUtilKt")
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.zendelin.uctronik2.R

import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Formats the current instant in the Asia/Jakarta zone as "yyyy-MM-dd HH:mm:ss", whatever zone the
 * device uses. sendChatMessage uses this value to stamp stored messages. Each call builds its own
 * SimpleDateFormat, so concurrent calls share no formatter state.
 */
@SuppressLint("NewApi", "SimpleDateFormat")
fun getJakartaDateTime(): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val timezone = TimeZone.getTimeZone("Asia/Jakarta")
    // Prints the zone's short display name to standard output on every call; this has no effect on
    // the returned string.
    println(timezone.getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH))
    sdf.timeZone = timezone

    // The Calendar is in the device zone, but only its instant is used; the zone set on sdf
    // decides the printed wall-clock time.
    val cal = Calendar.getInstance()

    return sdf.format(cal.time)
}

/**
 * Uses the same pattern and zone as getJakartaDateTime and returns the same kind of string.
 */
@SuppressLint("NewApi", "SimpleDateFormat")
fun getJakartaDateTimeText(): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val timezone = TimeZone.getTimeZone("Asia/Jakarta")
    println(timezone.getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH))
    sdf.timeZone = timezone

    val cal = Calendar.getInstance()

    return sdf.format(cal.time)
}

/**
 * Returns only the date part in the Jakarta zone, so near midnight it can differ from the device's
 * local date.
 */
@SuppressLint("NewApi", "SimpleDateFormat")
fun getJakartaDate(): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd")
    val timezone = TimeZone.getTimeZone("Asia/Jakarta")
    println(timezone.getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH))
    sdf.timeZone = timezone

    val cal = Calendar.getInstance()

    return sdf.format(cal.time)
}

/**
 * Reads every reseller row and keeps the tokens from the last one, in the form
 * "~accountCode~phoneNumber~pin~imei~". For example, fields A, B, C and D give "~A~B~C~D~". If
 * that last row has an empty accountCode the result is "", and an empty table also gives "".
 */
fun buildDeviceTokens(ctx: Context): String {
    val dbSupport = ArsSatuDbHelper(ctx)
    var deviceTokens = ""
    for (u in dbSupport.getResellers()) {
        if (u.accountCode == "") {
            deviceTokens = ""
        } else {
            deviceTokens = "~" + u.accountCode + "~" + u.phoneNumber + "~" + u.pin + "~" + u.imei + "~"
        }
    }
    return deviceTokens
}

fun encrypt(text: String): String {
    return StringCipher.encrypt(text)
}

/**
 * Works like buildDeviceTokens but leaves out the imei field, so fields A, B and C give "~A~B~C~".
 */
fun buildDeviceTokensShort(ctx: Context): String {
    val dbSupport = ArsSatuDbHelper(ctx)
    var deviceTokens = ""
    for (u in dbSupport.getResellers()) {
        if (u.accountCode == "") {
            deviceTokens = ""
        } else {
            deviceTokens = "~" + u.accountCode + "~" + u.phoneNumber + "~" + u.pin + "~"
        }
    }
    return deviceTokens
}

/**
 * Built from the last Jabber account row as
 * "~password~memberId~secondaryPassword~transactionPassword~". If that row's password is empty the
 * result is "~0~", and with no rows at all it is "".
 */
fun buildConfigTokens(ctx: Context): String {
    val dbSupport = ArsSatuDbHelper(ctx)
    var deviceTokens = ""
    for (m in dbSupport.getJabberAccounts()) {
        if (m.password == "") {
            deviceTokens = "~0~"
        } else {
            deviceTokens = "~" + m.password + "~" + m.memberId + "~" + m.secondaryPassword + "~" + m.transactionPassword + "~"
        }
    }
    return deviceTokens
}

/**
 * Returns the imei of the last reseller row. An empty imei in that row gives "0", while no rows
 * give "", so callers see two different empty results.
 */
fun getDeviceImei(ctx: Context): String {
    val dbSupport = ArsSatuDbHelper(ctx)
    var myDeviceID = ""
    for (u in dbSupport.getResellers()) {
        if (u.imei == "") {
            myDeviceID = "0"
        } else {
            myDeviceID = u.imei.toString()
        }
    }
    return myDeviceID
}

/**
 * Returns the operator column of the last config row with id "15", converted with toInt. An empty
 * operator or no matching row gives 0, and a non-numeric value makes toInt throw
 * NumberFormatException.
 */
fun getCode15(ctx: Context): Int {
    val dbSupport = ArsSatuDbHelper(ctx)
    var prodCodein = 0
    for (cfg in dbSupport.getConfigById("15")) {
        if (cfg.operator == "") {
            prodCodein = 0
        } else {
            prodCodein = cfg.operator!!.toInt()
        }
    }
    return prodCodein
}

/**
 * Works like getCode15 for any configId, with the same 0 result and the same exception on
 * non-numeric text.
 */
fun getCodeForId(configId: String, ctx: Context): Int {
    val dbSupport = ArsSatuDbHelper(ctx)
    var prodCodein = 0
    for (cfg in dbSupport.getConfigById(configId)) {
        if (cfg.operator == "") {
            prodCodein = 0
        } else {
            prodCodein = cfg.operator!!.toInt()
        }
    }
    return prodCodein
}

/**
 * String form of getCodeForId: the last matching row's operator, or "" when that value is empty or
 * no row matches, so no numeric conversion can fail here.
 */
fun getValueForId(configId: String, ctx: Context): String {
    val dbSupport = ArsSatuDbHelper(ctx)
    var value = ""
    for (cfg in dbSupport.getConfigById(configId)) {
        if (cfg.operator == "") {
            value = ""
        } else {
            value = cfg.operator!!.toString()
        }
    }
    return value
}

/**
 * With no reseller rows the loop never runs and the result is "".
 */
fun getPrimaryAccount(ctx: Context): String {
    val dbSupport = ArsSatuDbHelper(ctx)
    var accAktif = ""
    for (r in dbSupport.getResellersFull()) {
        // The last row's data version (myupdate) wins, and an empty noHp gives "".
        if (r.noHp == "") {
            accAktif = ""
        } else {
            accAktif = r.myupdate.toString()
        }
    }
    return accAktif
}

/**
 * Returns false when there is no active network (activeNetworkInfo is null) or when it is not
 * connected. Reading ConnectivityManager needs the network-state permission.
 */
fun isNetworkConnected(ctx: Context): Boolean {
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val ni = cm.activeNetworkInfo
    return ni != null && ni.isConnected
}

fun formatRupiah(amount: String): String {
    try {
        var num = amount
        // Only plain digit strings pass this check; "", "-5", "12.5" and "1.000" all become "0",
        // so these inputs format as "0" and raise no error.
        if (!num.matches("[0-9]+".toRegex())) {
            num = "0"
        }
        // The German locale groups thousands with '.', so "1500000" formats as "1.500.000".
        val formatRupiah = NumberFormat.getInstance(Locale.GERMANY)
        val hasilRupiah = formatRupiah.format(num.toDouble())
        return hasilRupiah
    } catch (e: Exception) {
        // Any exception is turned into the marker "0Err" instead of being passed to the caller.
        return "0Err"
    }
}

/**
 * Regroups the amount typed in mEdtKm with '.' separators. On each user edit it writes the sum of
 * mEdtKm and mEdtAdm, without separators, into mEdTtag. Only mEdtKm is watched, so edits to
 * mEdtAdm alone do not refresh the sum.
 */
fun attachPriceSumWatcher(mEdtKm: EditText, mEdtAdm: EditText, mEdTtag: EditText) {
    mEdtKm.addTextChangedListener(object: TextWatcher {
        // previousText is never reassigned from "", so afterTextChanged reformats whenever the
        // field is non-empty and does nothing when it is empty.
        private val previousText = ""

        override fun afterTextChanged(s: Editable?) {
            if (s.toString() != previousText) {

                // The watcher is detached first so that the setText below does not call it again
                // and loop.
                mEdtKm.removeTextChangedListener(this)
                val localeID = Locale("id", "id")
                val formatter = java.text.NumberFormat.getCurrencyInstance()
                // The format string has no placeholders, so the symbol argument is ignored. The
                // regex is the character class [Rp,.\s], which removes the letters R and p,
                // commas, dots and whitespace; "Rp 15.000" becomes "15000".
                val pattern = String.format("[Rp,.\\s]", formatter.getCurrency().getSymbol(localeID))
                val cleanString = s.toString().replace(pattern.toRegex(), "")!!
                var parsed = 0.0
                try {
                    // If nothing parseable remains, parsed stays 0.0 and the field is rewritten as
                    // "0".
                    parsed = java.lang.Double.parseDouble(cleanString)
                } catch (e: NumberFormatException) {
                }

                val formated = NumberFormat.getCurrencyInstance(localeID)
                // With no fraction digits, the id-ID currency format gives output such as
                // "Rp15.000", using '.' for grouping.
                formated.setMaximumFractionDigits(0);
                formated.setParseIntegerOnly(true);

                val formatedString = formated.format(parsed);
                val pattern2 = String.format("[Rp\\s]", java.text.NumberFormat.getCurrencyInstance().getCurrency().getSymbol(localeID))


                // Removes the symbol letters and any space but keeps the dots, so 150000 becomes
                // "150.000".
                val withoutValutaSymbol = formatedString.replace(pattern2.toRegex(), "")

                mEdtKm.setText(withoutValutaSymbol)
                // setText moves the cursor, so this puts it back at the end for further typing.
                mEdtKm.setSelection(withoutValutaSymbol.length)

                // The watcher is reattached only after the rewrite, so the next user edit is
                // formatted again.
                mEdtKm.addTextChangedListener(this)

            }

        }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        // The watcher is detached during its own rewrite, so this runs only for user edits, and s
        // still holds the raw text that has not yet been regrouped.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s.toString() == "") {
                // An emptied field is set to "0". That setText fires this watcher again, now with
                // "0".
                mEdtKm.setText("0")
            } else {

                val pf = s.toString().replace(".", "").replace(",", "")
                // mEdtAdm holds digits with optional '.' or ',' separators; while it is still
                // empty it counts as 0.
                val psa = mEdtAdm.text.toString().replace(".", "").replace(",", "")
                val sum: Int = pf.toInt() + (psa.toIntOrNull() ?: 0)
                // For example, typing into "15.000" so that it reads "15.0000", with "2.500" in
                // mEdtAdm, gives 150000 + 2500, and mEdTtag shows "152500" with no grouping.
                mEdTtag.setText(sum.toString())
            }
        }
    })
}

/**
 * Applies only the regrouping step of attachPriceSumWatcher: each user edit of mEdtKm is stripped
 * to digits and rewritten with '.' grouping, for example "1500000" becomes "1.500.000", with the
 * cursor at the end. An empty field is left empty.
 */
fun attachRupiahFormatter(mEdtKm: EditText) {
    mEdtKm.addTextChangedListener(object: TextWatcher {
        private val previousText = ""

        override fun afterTextChanged(s: Editable?) {
            if (s.toString() != previousText) {

                mEdtKm.removeTextChangedListener(this)
                val localeID = Locale("id", "id")
                val formatter = java.text.NumberFormat.getCurrencyInstance()
                val pattern = String.format("[Rp,.\\s]", formatter.getCurrency().getSymbol(localeID))
                val cleanString = s.toString().replace(pattern.toRegex(), "")!!
                var parsed = 0.0
                try {
                    parsed = java.lang.Double.parseDouble(cleanString)
                } catch (e: NumberFormatException) {
                }

                val formated = NumberFormat.getCurrencyInstance(localeID)
                formated.setMaximumFractionDigits(0);
                formated.setParseIntegerOnly(true);

                val formatedString = formated.format(parsed);
                val pattern2 = String.format("[Rp\\s]", java.text.NumberFormat.getCurrencyInstance().getCurrency().getSymbol(localeID))


                val withoutValutaSymbol = formatedString.replace(pattern2.toRegex(), "")

                mEdtKm.setText(withoutValutaSymbol)
                mEdtKm.setSelection(withoutValutaSymbol.length)

                mEdtKm.addTextChangedListener(this)

            }

        }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

/**
 * Regroups mEdtKm the same way as attachRupiahFormatter and also shows the amount as words, from
 * NumberToWords.toWords, in mTvTerbilang.
 */
fun attachTerbilangWatcher(mEdtKm: EditText, mTvTerbilang: TextView) {
    mEdtKm.addTextChangedListener(object: TextWatcher {
        private val previousText = ""

        override fun afterTextChanged(s: Editable?) {
            if (s.toString() != previousText) {

                mEdtKm.removeTextChangedListener(this)
                val localeID = Locale("id", "id")
                val formatter = java.text.NumberFormat.getCurrencyInstance()
                val pattern = String.format("[Rp,.\\s]", formatter.getCurrency().getSymbol(localeID))
                val cleanString = s.toString().replace(pattern.toRegex(), "")!!
                var parsed = 0.0
                try {
                    parsed = java.lang.Double.parseDouble(cleanString)
                    val ntw = NumberToWords()

                    // The words are set only when the digits parse. A digit string too long for
                    // Long still parses as a Double but fails toLong. That NumberFormatException
                    // resets parsed, so the field becomes "0" while mTvTerbilang keeps its
                    // previous text.
                    mTvTerbilang.setText(ntw.toWords(cleanString.toLong()))
                } catch (e: NumberFormatException) {
                    parsed = 0.0
                }

                val formated = NumberFormat.getCurrencyInstance(localeID)
                formated.setMaximumFractionDigits(0);
                formated.setParseIntegerOnly(true);

                val formatedString = formated.format(parsed);
                val pattern2 = String.format("[Rp\\s]", java.text.NumberFormat.getCurrencyInstance().getCurrency().getSymbol(localeID))


                val withoutValutaSymbol = formatedString.replace(pattern2.toRegex(), "")

                mEdtKm.setText(withoutValutaSymbol)
                mEdtKm.setSelection(withoutValutaSymbol.length)

                mEdtKm.addTextChangedListener(this)

            } else {
                // When the field is empty, no regrouping happens and the words are cleared.
                mTvTerbilang.setText("")
            }

        }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

/**
 * Returns the last reseller row as "~kodeReseller~noHp", for example "~K~N", with no trailing
 * tilde, unlike buildDeviceTokens. An empty noHp in that row, or no rows, gives "".
 */
fun getPrimaryAccountSuffix(ctx: Context): String {
    val dbSupport = ArsSatuDbHelper(ctx)
    var accAktif = ""
    for (r in dbSupport.getResellersFull()) {
        if (r.noHp == "") {
            accAktif = ""
        } else {
            accAktif = "~" + r.kodeReseller + "~" + r.noHp
        }
    }
    return accAktif
}

/**
 * Builds a new array on every call, so a caller that changes it affects no other caller.
 */
fun getStatusFilterLabels(): Array<String> {
    return arrayOf("semua", "Sukses", "Gagal", "Tunggu")
}

/**
 * Only edtPasscode1 gets a watcher. When it holds one character, focus moves to edtPasscode2. When
 * it is cleared, focus jumps to edtPasscode3 with the cursor at its end. edtPasscode2 and
 * edtPasscode3 move focus on their own by no means here.
 */
fun attachPasscodeWatchers(ctx: Context, edtPasscode1: EditText, edtPasscode2: EditText, edtPasscode3: EditText) { edtPasscode1.addTextChangedListener(object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (edtPasscode1.length() == 1) {
            edtPasscode1.clearFocus()
            edtPasscode2.requestFocus()
            edtPasscode2.isCursorVisible = true
        }
    }

    override fun afterTextChanged(s: Editable) {
        // afterTextChanged runs after onTextChanged for the same edit, so a deletion that empties
        // field 1 ends with focus on field 3.
        try {            if (edtPasscode1.length() == 0) {
            edtPasscode1.clearFocus()
            edtPasscode3.requestFocus()
            edtPasscode3.isCursorVisible = true
            edtPasscode3.setSelection(edtPasscode3.length())
        }
        } catch (e: Exception) {
            // Any exception from the focus change is shown as a long "Error" toast and is not
            // passed on.
            Toast.makeText(ctx, "Error", Toast.LENGTH_LONG).show()
        }
    }
})
}

/**
 * Parses inputDate with inputFormat and writes it back with outputFormat, both using the default
 * locale and zone; going from "yyyy-MM-dd" to "dd/MM/yyyy" reverses the field order. Text that
 * does not parse gives "". SimpleDateFormat is lenient by default, so out-of-range fields roll
 * over instead of failing.
 */
@SuppressLint("SimpleDateFormat")
fun convertDateFormat(inputFormat: String, outputFormat: String, inputDate: String): String {
    val inputFormatter = SimpleDateFormat(inputFormat, Locale.getDefault())
    val outputFormatter = SimpleDateFormat(outputFormat, Locale.getDefault())
    return try {
        val date = inputFormatter.parse(inputDate)
        outputFormatter.format(date)
    } catch (e: ParseException) {
        ""
    }
}

fun getCenterJid(ctx: Context): String {
    val dbSupport = ArsSatuDbHelper(ctx)
    var jid = ""
    for (cfg in dbSupport.getConfigById("17")) {
        // Rows with an empty value are skipped, so the result comes from the last non-empty row of
        // config "17", or is "" if there is none.
        if (cfg.operator == "") {
            continue
        } else if (cfg.operator.toString().split(";").size > 1) {
            jid = cfg.operator.toString().split(";")[0]
        } else {
            jid = cfg.operator!!.toString()
        }
    }
    return jid
}

/**
 * Returns the second ';'-separated part of config "17". A value without ';', such as "a", leaves
 * the result "".
 */
fun getCsJid(ctx: Context): String {
    val dbSupport = ArsSatuDbHelper(ctx)
    var jid = ""
    for (cfg in dbSupport.getConfigById("17")) {
        if (cfg.operator == "") {
            continue
        } else if (cfg.operator.toString().split(";").size > 1) {
            jid = cfg.operator.toString().split(";")[1]
        }
    }
    return jid
}

/**
 * Stores [pesan] as a notification when the chat screen is not active and [kontak] matches
 * the first chat contact, and in the chat table when [kontak] matches the second one.
 */
fun sendChatMessage(ctx: Context, pesan: String, type: Int, kontak: String) {
    val dbSupportCM = ArsSatuDbHelper(ctx)

    val apkPrefs = ctx.getSharedPreferences("APKServPul", Context.MODE_PRIVATE)
    // A missing "chataktif" key reads as 0, so the screen counts as inactive by default.
    val userIsInChatRoom = apkPrefs.getInt("chataktif", 0) == 1
    // The two checks are independent and each re-reads config "17". A kontak equal to both parts
    // is stored in both tables, each stamped with getJakartaDateTime.
    if (!userIsInChatRoom && getCenterJid(ctx) == kontak) {
        dbSupportCM.insertNotifikasi(pesan, getJakartaDateTime(), type)
    }

    if (getCsJid(ctx) == kontak) {
        dbSupportCM.insertChat2(pesan, getJakartaDateTime(), type)
    }
}

fun setLogoImage(mImgLogo: ImageView) {
    // The when subject is a fixed literal, so the "storeoscar" branch runs. Changing the literal
    // to another listed key selects that key's logo, and an unlisted key falls to the else branch.
    // getLogoIconResource and getLogoDrawable use the same literal and keys, so all three must be
    // changed together to stay consistent.
    when ("storeoscar") {
        "storealpha" -> {
            mImgLogo.setImageResource(R.drawable.logo_satriareload)
        }
        "storebravo" -> {
            mImgLogo.setImageResource(R.drawable.logo_shinagawatronik)
        }
        "storecharlie" -> {
            mImgLogo.setImageResource(R.drawable.logo_aqylajaya)
        }
        "storedelta" -> {
            mImgLogo.setImageResource(R.drawable.logo_satrioreload)
        }
        "storeecho" -> {
            mImgLogo.setImageResource(R.drawable.logo_difapulsa)
        }
        "storefoxtrot" -> {
            mImgLogo.setImageResource(R.drawable.logo_barongreload)
        }
        "storegolf" -> {
            mImgLogo.setImageResource(R.drawable.logo_jawarareload)
        }
        "storehotel" -> {
            mImgLogo.setImageResource(R.drawable.logo_antronik)
        }
        "storeindia" -> {
            mImgLogo.setImageResource(R.drawable.logo_vrpulsa)
        }
        "storejuliet" -> {
            mImgLogo.setImageResource(R.drawable.logo_uninereload)
        }
        "storekilo" -> {
            mImgLogo.setImageResource(R.drawable.logo_rahmareload)
        }
        "storelima" -> {
            mImgLogo.setImageResource(R.drawable.logo_rahma2)
        }
        "storemike" -> {
            mImgLogo.setImageResource(R.drawable.logo_kiosrilo)
        }
        "storenovember" -> {
            mImgLogo.setImageResource(R.drawable.logo_yp52tronik)
        }
        "storeoscar" -> {
            mImgLogo.setImageResource(R.drawable.logo_uctronik)
        }
        "storepapa" -> {
            mImgLogo.setImageResource(R.drawable.logo_costcell)
        }
        "storequebec" -> {
            mImgLogo.setImageResource(R.drawable.logo_dpcellular)
        }
        "storeromeo" -> {
            mImgLogo.setImageResource(R.drawable.logo_tsreload)
        }
        else -> {
            mImgLogo.setImageResource(R.drawable.logo_zendelin)
        }
    }
}

fun getLogoIconResource(): Int {
    // Mipmap resource id for the same fixed key and branch list as setLogoImage, returned for the
    // caller to use.
    when ("storeoscar") {
        "storealpha" -> {
            return R.mipmap.icl_satriareload
        }
        "storebravo" -> {
            return R.mipmap.icl_shinagawatronik
        }
        "storecharlie" -> {
            return R.mipmap.icl_aqyla
        }
        "storedelta" -> {
            return R.mipmap.icl_satrioreload
        }
        "storeecho" -> {
            return R.mipmap.icl_difapulsa
        }
        "storefoxtrot" -> {
            return R.mipmap.icl_barongreload
        }
        "storegolf" -> {
            return R.mipmap.icl_jawarareload
        }
        "storehotel" -> {
            return R.mipmap.icl_antronik
        }
        "storeindia" -> {
            return R.mipmap.icl_vrpulsa
        }
        "storejuliet" -> {
            return R.mipmap.icl_uninereload
        }
        "storekilo" -> {
            return R.mipmap.icl_rahmareload
        }
        "storelima" -> {
            return R.mipmap.icl_rahma2
        }
        "storemike" -> {
            return R.mipmap.icl_kiosrilo
        }
        "storenovember" -> {
            return R.mipmap.icl_yp52tronik
        }
        "storeoscar" -> {
            return R.mipmap.icl_uctronik
        }
        "storepapa" -> {
            return R.mipmap.icl_costcell
        }
        "storequebec" -> {
            return R.mipmap.icl_dpcellular
        }
        "storeromeo" -> {
            return R.mipmap.icl_tsreload
        }
        else -> {
            return R.mipmap.icl_zendelin
        }
    }
}

/**
 * Drawable form of the setLogoImage choice, loaded through the given context's resources.
 */
fun getLogoDrawable(ctx: Context): android.graphics.drawable.Drawable = when ("storeoscar") {
    "storealpha" -> ctx.resources.getDrawable(R.drawable.logo_satriareload)
    "storebravo" -> ctx.resources.getDrawable(R.drawable.logo_shinagawatronik)
    "storecharlie" -> ctx.resources.getDrawable(R.drawable.logo_aqylajaya)
    "storedelta" -> ctx.resources.getDrawable(R.drawable.logo_satrioreload)
    "storeecho" -> ctx.resources.getDrawable(R.drawable.logo_difapulsa)
    "storefoxtrot" -> ctx.resources.getDrawable(R.drawable.logo_barongreload)
    "storegolf" -> ctx.resources.getDrawable(R.drawable.logo_jawarareload)
    "storehotel" -> ctx.resources.getDrawable(R.drawable.logo_antronik)
    "storeindia" -> ctx.resources.getDrawable(R.drawable.logo_vrpulsa)
    "storejuliet" -> ctx.resources.getDrawable(R.drawable.logo_uninereload)
    "storekilo" -> ctx.resources.getDrawable(R.drawable.logo_rahmareload)
    "storelima" -> ctx.resources.getDrawable(R.drawable.logo_rahma2)
    "storemike" -> ctx.resources.getDrawable(R.drawable.logo_kiosrilo)
    "storenovember" -> ctx.resources.getDrawable(R.drawable.logo_yp52tronik)
    "storeoscar" -> ctx.resources.getDrawable(R.drawable.logo_uctronik)
    "storepapa" -> ctx.resources.getDrawable(R.drawable.logo_costcell)
    "storequebec" -> ctx.resources.getDrawable(R.drawable.logo_dpcellular)
    "storeromeo" -> ctx.resources.getDrawable(R.drawable.logo_tsreload)
    else -> ctx.resources.getDrawable(R.drawable.logo_zendelin)
}
