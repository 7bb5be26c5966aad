/*
 * Normalises phone numbers to E.164 and compares pairs of numbers, using a libphonenumber
 * PhoneNumberUtil that is created on first use and then cached. To parse a number written without
 * a country code, parse needs a default region. It tries the SIM country, then the network
 * country, then a region looked up from the mobile country code in a static table, and finally
 * REGION_UNKNOWN. The two comparison methods differ in strictness: isNumberMatch accepts
 * libphonenumber's exact and national-number matches, while isNumberFullMatch accepts only an
 * exact match or a digit-suffix match. Both comparisons log any exception and return false.
 */
package com.zaltevo.engage.core.util

import android.content.Context
import android.telephony.TelephonyManager
import androidx.annotation.Keep
import com.zaltevo.engage.core.util.log.L
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

/**
 * Keep stops code shrinking from removing or renaming this object. The object holds one cached
 * PhoneNumberUtil that all callers share.
 */
@Keep
object PhoneNumberParser {

  /**
   * Last fallback of getDefaultRegion, used when neither telephony nor the mcc table yields a
   * region.
   */
  private const val REGION_UNKNOWN = "ZZ"
  /**
   * Filled by getPhoneNumberUtil on first use and reused afterwards, so the utility's metadata is
   * loaded only once.
   */
  private var phoneNumberUtil: PhoneNumberUtil? = null

  private fun containsAtEnd(number1: String, number2: String): Boolean {
    // Compares only the digits without leading zeros: the shorter number has to end the longer one
    val digits1 = number1.filter { it.isDigit() }.dropWhile { it == '0' }
    // Example: "+44 20 7946 0018" gives "442079460018", and "020 7946 0018" gives "2079460018"
    // once its leading zero is dropped.
    val digits2 = number2.filter { it.isDigit() }.dropWhile { it == '0' }
    var longerNumber = digits1
    var shorterNumber = digits2
    // With equal lengths, digits1 stays the longer number, and the check reduces to plain
    // equality.
    if (digits1.length < digits2.length) {
      longerNumber = digits2
      shorterNumber = digits1
    }
    // Both strings are digits-only with leading zeros dropped, so "0044 20" and "+44 20" compare
    // equal; an empty shorter string matches no number.
    return shorterNumber.isNotEmpty() && longerNumber.substring(longerNumber.length - shorterNumber.length) == shorterNumber
  }

  /**
   * The fallbacks run in order, and each returns null for a missing or blank value so the elvis
   * chain moves on. The result may be lower case, so parse uppercases it.
   */
  private fun getDefaultRegion(context: Context): String {
    val telephonyManager = context.applicationContext
        .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    return getSimCountryIso(telephonyManager) ?: getNetworkCountryIso(telephonyManager)
    ?: getMccToRegionIso(context, telephonyManager) ?: REGION_UNKNOWN
  }

  /**
   * Returns the mobile country code as an Int, which getMccToRegionIso uses as the key into the
   * region table.
   */
  private fun getMcc(context: Context, telephonyManager: TelephonyManager): Int {
    // On CDMA phones use the mcc of the home operator, read from the system properties.
    if (telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
      try {
        val systemProperties = Class.forName("android.os.SystemProperties")
        val get = systemProperties.getMethod("get", String::class.java)
        // The property is read through reflection because SystemProperties is not part of the
        // public SDK.
        val homeOp = get.invoke(systemProperties, "ro.cdma.home.operator.numeric") as String
        // The first three digits of the home operator number are taken as the mcc. A missing
        // class, a string shorter than three characters or a non-numeric prefix all throw, and the
        // Throwable catch below handles them.
        return homeOp.substring(0, 3).toInt()
      } catch (ex: Throwable) {
        L.e("region not found for cdma phone type")
      }
    }
    // Fall back to the mcc from the configuration otherwise.
    return getMccFromConfig(context)
  }

  @Suppress("DEPRECATION")
  private fun getMccFromConfig(context: Context): Int {
    // When the configuration has no mcc this is 0. That value has no entry in the region table, so
    // the lookup returns null and getDefaultRegion falls through to REGION_UNKNOWN.
    return context.applicationContext.resources.configuration.mcc
  }

  @Suppress("CyclomaticComplexMethod")
  private fun getMccToRegionIso(context: Context, telephonyManager: TelephonyManager? = null): String? {
    // The telephonyManager argument is optional; when it is null, the manager is fetched from the
    // application context.
    val manager = telephonyManager ?: context.applicationContext
        .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val mcc = getMcc(context, manager)
    with(MccRegionMap.mccToLanguage) {
      // Both tables are filled only while mccToRegion is still empty. Because the region table is
      // filled right after, this happens on the first call only. Only mccToRegion is read for the
      // result.
      if (MccRegionMap.mccToRegion.isEmpty()) {
        this[225] = "it"
        this[228] = "de"
        this[230] = "cs"
        this[232] = "de"
        this[234] = "en"
        this[235] = "en"
        this[272] = "en"
        this[310] = "en"
        this[311] = "en"
        this[312] = "en"
        this[313] = "en"
        this[314] = "en"
        this[315] = "en"
        this[316] = "en"
        this[440] = "ja"
        this[441] = "ja"
        this[450] = "ko"
        this[460] = "zh"
        this[461] = "zh"
        this[505] = "en"
        this[525] = "en"
        this[530] = "en"
        this[655] = "en"
      }
    }
    // Keys are three-digit mobile country codes, and values are lower-case ISO region codes. For
    // example, an mcc of 234 yields "gb", which parse passes to libphonenumber as "GB".
    with(MccRegionMap.mccToRegion) {
      if (this.isEmpty()) {
        this[225] = "va"
        this[228] = "ch"
        this[230] = "cz"
        this[232] = "at"
        this[234] = "gb"
        this[235] = "gb"
        this[272] = "ie"
        this[310] = "us"
        this[311] = "us"
        this[312] = "us"
        this[313] = "us"
        this[314] = "us"
        this[315] = "us"
        this[316] = "us"
        this[440] = "jp"
        this[441] = "jp"
        this[450] = "kr"
        this[460] = "cn"
        this[461] = "cn"
        this[505] = "au"
        this[525] = "sg"
        this[530] = "nz"
        this[655] = "za"
        this[202] = "gr"
        this[204] = "nl"
        this[206] = "be"
        this[208] = "fr"
        this[212] = "mc"
        this[213] = "ad"
        this[214] = "es"
        this[216] = "hu"
        this[218] = "ba"
        this[219] = "hr"
        this[220] = "rs"
        this[222] = "it"
        this[226] = "ro"
        this[231] = "sk"
        this[238] = "dk"
        this[240] = "se"
        this[242] = "no"
        this[244] = "fi"
        this[246] = "lt"
        this[247] = "lv"
        this[248] = "ee"
        this[250] = "ru"
        this[255] = "ua"
        this[257] = "by"
        this[259] = "md"
        this[260] = "pl"
        this[262] = "de"
        this[266] = "gi"
        this[268] = "pt"
        this[270] = "lu"
        this[274] = "is"
        this[276] = "al"
        this[278] = "mt"
        this[280] = "cy"
        this[282] = "ge"
        this[283] = "am"
        this[284] = "bg"
        this[286] = "tr"
        this[288] = "fo"
        this[289] = "ge"
        this[290] = "gl"
        this[292] = "sm"
        this[293] = "si"
        this[294] = "mk"
        this[295] = "li"
        this[297] = "me"
        this[302] = "ca"
        this[308] = "pm"
        this[330] = "pr"
        this[332] = "vi"
        this[334] = "mx"
        this[338] = "jm"
        this[340] = "gp"
        this[342] = "bb"
        this[344] = "ag"
        this[346] = "ky"
        this[348] = "vg"
        this[350] = "bm"
        this[352] = "gd"
        this[354] = "ms"
        this[356] = "kn"
        this[358] = "lc"
        this[360] = "vc"
        this[362] = "ai"
        this[363] = "aw"
        this[364] = "bs"
        this[365] = "ai"
        this[366] = "dm"
        this[368] = "cu"
        this[370] = "do"
        this[372] = "ht"
        this[374] = "tt"
        this[376] = "tc"
        this[400] = "az"
        this[401] = "kz"
        this[402] = "bt"
        this[404] = "in"
        this[405] = "in"
        this[410] = "pk"
        this[412] = "af"
        this[413] = "lk"
        this[414] = "mm"
        this[415] = "lb"
        this[416] = "jo"
        this[417] = "sy"
        this[418] = "iq"
        this[419] = "kw"
        this[420] = "sa"
        this[421] = "ye"
        this[422] = "om"
        this[423] = "ps"
        this[424] = "ae"
        this[425] = "il"
        this[426] = "bh"
        this[427] = "qa"
        this[428] = "mn"
        this[429] = "np"
        this[430] = "ae"
        this[431] = "ae"
        this[432] = "ir"
        this[434] = "uz"
        this[436] = "tj"
        this[437] = "kg"
        this[438] = "tm"
        this[452] = "vn"
        this[454] = "hk"
        this[455] = "mo"
        this[456] = "kh"
        this[457] = "la"
        this[466] = "tw"
        this[467] = "kp"
        this[470] = "bd"
        this[472] = "mv"
        this[502] = "my"
        this[510] = "id"
        this[514] = "tl"
        this[515] = "ph"
        this[520] = "th"
        this[528] = "bn"
        this[534] = "mp"
        this[535] = "gu"
        this[536] = "nr"
        this[537] = "pg"
        this[539] = "to"
        this[540] = "sb"
        this[541] = "vu"
        this[542] = "fj"
        this[543] = "wf"
        this[544] = "as"
        this[545] = "ki"
        this[546] = "nc"
        this[547] = "pf"
        this[548] = "ck"
        this[549] = "ws"
        this[550] = "fm"
        this[551] = "mh"
        this[552] = "pw"
        this[602] = "eg"
        this[603] = "dz"
        this[604] = "ma"
        this[605] = "tn"
        this[606] = "ly"
        this[607] = "gm"
        this[608] = "sn"
        this[609] = "mr"
        this[610] = "ml"
        this[611] = "gn"
        this[612] = "ci"
        this[613] = "bf"
        this[614] = "ne"
        this[615] = "tg"
        this[616] = "bj"
        this[617] = "mu"
        this[618] = "lr"
        this[619] = "sl"
        this[620] = "gh"
        this[621] = "ng"
        this[622] = "td"
        this[623] = "cf"
        this[624] = "cm"
        this[625] = "cv"
        this[626] = "st"
        this[627] = "gq"
        this[628] = "ga"
        this[629] = "cg"
        this[630] = "cd"
        this[631] = "ao"
        this[632] = "gw"
        this[633] = "sc"
        this[634] = "sd"
        this[635] = "rw"
        this[636] = "et"
        this[637] = "so"
        this[638] = "dj"
        this[639] = "ke"
        this[640] = "tz"
        this[641] = "ug"
        this[642] = "bi"
        this[643] = "mz"
        this[645] = "zm"
        this[646] = "mg"
        this[647] = "re"
        this[648] = "zw"
        this[649] = "na"
        this[650] = "mw"
        this[651] = "ls"
        this[652] = "bw"
        this[653] = "sz"
        this[654] = "km"
        this[657] = "er"
        this[702] = "bz"
        this[704] = "gt"
        this[706] = "sv"
        this[708] = "hn"
        this[710] = "ni"
        this[712] = "cr"
        this[714] = "pa"
        this[716] = "pe"
        this[722] = "ar"
        this[724] = "br"
        this[730] = "cl"
        this[732] = "co"
        this[734] = "ve"
        this[736] = "bo"
        this[738] = "gy"
        this[740] = "ec"
        this[742] = "gf"
        this[744] = "py"
        this[746] = "sr"
        this[748] = "uy"
        this[750] = "fk"
      }
    }

    // An mcc that is absent from the table gives null, and a blank entry is also turned into null,
    // so the caller's next fallback applies.
    return MccRegionMap.mccToRegion[mcc]?.ifBlank { null }
  }

  private fun getNetworkCountryIso(telephonyManager: TelephonyManager): String? {
    val networkIso = telephonyManager.networkCountryIso
    // A null or blank network country counts as unknown, so the region falls back to the mcc
    // table.
    return if (networkIso != null && networkIso.isNotBlank()) networkIso else null
  }

  private fun getPhoneNumberUtil(context: Context): PhoneNumberUtil {
    // There is no locking, so concurrent first calls may each create an instance; the last
    // assignment wins.
    return phoneNumberUtil ?: PhoneNumberUtil.createInstance(context.applicationContext).also { phoneNumberUtil = it }
  }

  private fun getSimCountryIso(telephonyManager: TelephonyManager): String? {
    val simIso = telephonyManager.simCountryIso
    // The SIM country is checked first in getDefaultRegion; a null or blank value sends the lookup
    // on to the network country.
    return if (simIso != null && simIso.isNotBlank()) simIso else null
  }

  fun isNumberFullMatch(
    context: Context,
    number1: String,
    number2: String,
  ): Boolean {
    return try {
      // An exact match is accepted directly. Every other result, including NSN and no-match, is
      // decided by containsAtEnd. For example, "+44 20 7946 0018" and "020 7946 0018" match
      // because "2079460018" ends "442079460018".
      when (getPhoneNumberUtil(context).isNumberMatch(number1, number2)) {
        PhoneNumberUtil.MatchType.EXACT_MATCH -> true
        else -> containsAtEnd(number1, number2)
      }
    } catch (e: Exception) {
      // Any exception from the match or from creating the utility is logged and treated as no
      // match.
      L.e("$e", tag = "PhoneNumberParser")
      false
    }
  }

  fun isNumberMatch(
    context: Context,
    number1: String,
    number2: String,
  ): Boolean {
    return try {
      // Unlike isNumberFullMatch, this accepts libphonenumber's national-number matches and uses
      // no digit-suffix fallback. NO_MATCH and NOT_A_NUMBER both yield false.
      when (getPhoneNumberUtil(context).isNumberMatch(number1, number2)) {
        PhoneNumberUtil.MatchType.EXACT_MATCH -> true
        PhoneNumberUtil.MatchType.NSN_MATCH -> true
        PhoneNumberUtil.MatchType.SHORT_NSN_MATCH -> true
        else -> false
      }
    } catch (e: Exception) {
      L.e("$e", tag = "PhoneNumberParser")
      false
    }
  }

  /**
   * Returns null for a null input and for any number libphonenumber cannot parse. Other exceptions
   * are not caught here.
   */
  fun parse(number: String?, context: Context): String? {
    if (number == null) return null
    return try {
      val phoneNumberUtil = getPhoneNumberUtil(context)
      val defaultRegion = getDefaultRegion(context)
      // The region tells libphonenumber how to read a number without a leading plus. With region
      // "gb", "020 7946 0018" is read as a UK national number.
      val parsedNumber = phoneNumberUtil.parse(number, defaultRegion.uppercase())
      // E.164 output is a plus sign followed by the country code and national number with no
      // separators; the example above becomes "+442079460018".
      phoneNumberUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
    } catch (e: NumberParseException) {
      e.printStackTrace()
      L.e("$e", tag = "PhoneNumberParser")
      null
    }
  }
}
