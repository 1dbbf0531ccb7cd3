/*
 * Holds a fixed dialing table, two lookups over it, and a flag string built from each entry's
 * two-letter code. parseE164 reduces a raw number to its digits and tests each entry's code digits
 * as a prefix, trying longer codes first. It returns the matched entry and the digits that follow
 * the code. defaultCountry picks an entry by two-letter code and falls back to the United States.
 * Both lookups use the companion table by default but accept any list, and they keep no state
 * between calls. Table order matters because on ties each lookup returns the earliest matching
 * entry.
 */
package com.norvibex.lanvodex.phoneclaim

import java.io.IOException

/**
 * Country list for the phone-claim E.164 picker: ISO-3166 alpha-2 code,
 * display name, dialing code and lowercase alpha-3 code.
 */
data class Country(
    val iso2: String,
    val displayName: String,
    val dialingCode: String,
    val iso3: String,
) {
    /**
     * Computed again on every read and never stored. Because it is declared in the class body
     * rather than the constructor, it takes no part in the data class equals, hashCode or copy;
     * two entries with the same four fields are equal whatever flag they would produce.
     */
    val flag: String get() {
        // Two-letter a..z codes become regional indicator symbols; anything
        // else (or a code without a flag glyph) falls back to the uppercase code.
        val lower = iso2.lowercase()
        // Both conditions use the lowercased code, so "US" passes as well as "us". A code of any
        // other length, such as "usa" or "", fails, as does one with a digit like "x1" or a letter
        // outside ASCII a..z. Such codes skip the glyph path and come back uppercased, so "x1"
        // gives "X1".
        if (lower.length == 2 && lower.all { it in 'a'..'z' }) {
            // NO_FLAG_GLYPH holds lowercase codes and is checked against the lowercased value, so
            // the case of iso2 does not matter. The table entries "an" and "mi" therefore show as
            // the plain text "AN" and "MI".
            if (lower !in NO_FLAG_GLYPH) {
                // Capacity is left at the default; two appended code points need four UTF-16
                // chars, which fits without growing.
                val sb = StringBuilder()
                // Iterates the lowercased code, so both letters are shifted from the same base and
                // the result does not depend on the case stored in iso2.
                for (c in lower) {
                    // Each letter is shifted by the same fixed offset, which keeps the two symbols
                    // in the same alphabetical relation as the letters. Character.codePointAt on a
                    // one-char string just yields the letter's code. Every sum exceeds 0xFFFF, so
                    // appendCodePoint writes each symbol as a surrogate pair. For "us", the result
                    // has two code points but a String length of four.
                    sb.appendCodePoint(Character.codePointAt("$c", 0) + 0x1F185)
                }
                // Returns only when both the shape check and the NO_FLAG_GLYPH check passed; every
                // other path reaches the uppercase fallback below.
                return sb.toString()
            }
        }
        // Uppercases the stored iso2 rather than the lowercased copy; both give the same text.
        // Examples are "AN" for Netherlands Antilles or "X1" for a malformed code.
        return iso2.uppercase()
    }

    /**
     * The table puts "us" ahead of an otherwise alphabetical list, and both lookups depend on that
     * because they return the first match. Several iso2 values repeat: "ci" for Côte d'Ivoire and
     * Ivory Coast, "mm" for Burma and Myanmar, "bq" for Bonaire, Saba and Saint Eustatius, and
     * "sh" for Saint Helena and Tristan da Cunha. As a result, defaultCountry("mm") yields Burma
     * and defaultCountry("bq") yields Bonaire. Several dialing codes are also shared, such as +1,
     * +47, +61 and +500, which parseE164 resolves by table position.
     */
    companion object {
        /**
         * Holds lowercase codes only, and the flag getter consults it after lowercasing. An entry
         * added here keeps the uppercase text fallback even when its code is two plain letters.
         */
        private val NO_FLAG_GLYPH = setOf("an", "mi")

        /**
         * Full dialing table. `iso2` is ISO-3166-1 alpha-2; territories that
         * share a dialing code keep their own iso2 so glyph and display name
         * correspond to the right place.
         */
        val all: List<Country> = listOf(
            // --- United States first.
            Country("us", "United States",  "+1",   "usa"),

            Country("af", "Afghanistan",                              "+93",  "afg"),
            Country("ax", "Åland Islands",                            "+358", "ala"),
            Country("al", "Albania",                                  "+355", "alb"),
            Country("dz", "Algeria",                                  "+213", "dza"),
            Country("as", "American Samoa",                           "+1 684", "asm"),
            Country("ad", "Andorra",                                  "+376", "and"),
            Country("ao", "Angola",                                   "+244", "ago"),
            Country("ai", "Anguilla",                                 "+1 264", "aia"),
            Country("ag", "Antigua and Barbuda",                      "+1 268", "atg"),
            Country("ar", "Argentina",                                "+54",  "arg"),
            Country("am", "Armenia",                                  "+374", "arm"),
            Country("aw", "Aruba",                                    "+297", "abw"),
            Country("ac", "Ascension Island",                         "+247", "shn"),
            Country("au", "Australia",                                "+61",  "aus"),
            Country("at", "Austria",                                  "+43",  "aut"),
            Country("az", "Azerbaijan",                               "+994", "aze"),
            Country("bs", "Bahamas",                                  "+1 242", "bhs"),
            Country("bh", "Bahrain",                                  "+973", "bhr"),
            Country("bd", "Bangladesh",                               "+880", "bgd"),
            Country("bb", "Barbados",                                 "+1 246", "brb"),
            Country("by", "Belarus",                                  "+375", "blr"),
            Country("be", "Belgium",                                  "+32",  "bel"),
            Country("bz", "Belize",                                   "+501", "blz"),
            Country("bj", "Benin",                                    "+229", "ben"),
            Country("bm", "Bermuda",                                  "+1 441", "bmu"),
            Country("bt", "Bhutan",                                   "+975", "btn"),
            Country("bo", "Bolivia",                                  "+591", "bol"),
            Country("bq", "Bonaire",                                  "+599 7", "bes"),
            Country("ba", "Bosnia and Herzegovina",                   "+387", "bih"),
            Country("bw", "Botswana",                                 "+267", "bwa"),
            Country("br", "Brazil",                                   "+55",  "bra"),
            Country("io", "British Indian Ocean Territory",           "+246", "iot"),
            Country("bn", "Brunei Darussalam",                        "+673", "brn"),
            Country("bg", "Bulgaria",                                 "+359", "bgr"),
            Country("bf", "Burkina Faso",                             "+226", "bfa"),
            Country("mm", "Burma",                                    "+95",  "bur"),
            Country("bi", "Burundi",                                  "+257", "bdi"),
            Country("kh", "Cambodia",                                 "+855", "khm"),
            Country("cm", "Cameroon",                                 "+237", "cmr"),
            Country("ca", "Canada",                                   "+1",   "can"),
            Country("cv", "Cape Verde",                               "+238", "cpv"),
            Country("ky", "Cayman Islands",                           "+1 345", "cym"),
            Country("cf", "Central African Republic",                 "+236", "caf"),
            Country("td", "Chad",                                     "+235", "tcd"),
            Country("cl", "Chile",                                    "+56",  "chl"),
            Country("cn", "China",                                    "+86",  "chn"),
            Country("cx", "Christmas Island",                         "+61",  "cxr"),
            Country("cc", "Cocos (Keeling) Islands",                  "+61",  "cck"),
            Country("co", "Colombia",                                 "+57",  "col"),
            Country("km", "Comoros",                                  "+269", "com"),
            Country("cd", "Congo, Democratic Republic of the",        "+243", "cod"),
            Country("cg", "Congo, Republic of the",                   "+242", "cog"),
            Country("ck", "Cook Islands",                             "+682", "cok"),
            Country("cr", "Costa Rica",                               "+506", "cri"),
            Country("ci", "Côte d'Ivoire",                            "+225", "civ"),
            Country("hr", "Croatia",                                  "+385", "hrv"),
            Country("cu", "Cuba",                                     "+53",  "cub"),
            Country("cw", "Curaçao",                                  "+599 9", "cuw"),
            Country("cy", "Cyprus",                                   "+357", "cyp"),
            Country("cz", "Czech Republic",                           "+420", "cze"),
            Country("dk", "Denmark",                                  "+45",  "dnk"),
            Country("dj", "Djibouti",                                 "+253", "dji"),
            Country("dm", "Dominica",                                 "+1 767", "dma"),
            Country("do", "Dominican Republic",                       "+1 809", "dom"),
            Country("tl", "East Timor",                               "+670", "tls"),
            Country("ec", "Ecuador",                                  "+593", "ecu"),
            Country("eg", "Egypt",                                    "+20",  "egy"),
            Country("sv", "El Salvador",                              "+503", "slv"),
            Country("gq", "Equatorial Guinea",                        "+240", "gnq"),
            Country("er", "Eritrea",                                  "+291", "eri"),
            Country("ee", "Estonia",                                  "+372", "est"),
            Country("et", "Ethiopia",                                 "+251", "eth"),
            Country("fk", "Falkland Islands (Malvinas)",              "+500", "flk"),
            Country("fo", "Faroe Islands",                            "+298", "fro"),
            Country("fj", "Fiji",                                     "+679", "fji"),
            Country("fi", "Finland",                                  "+358", "fin"),
            Country("fr", "France",                                   "+33",  "fra"),
            Country("gf", "French Guiana",                            "+594", "guf"),
            Country("pf", "French Polynesia",                         "+689", "pyf"),
            Country("ga", "Gabon",                                    "+241", "gab"),
            Country("gm", "Gambia",                                   "+220", "gmb"),
            Country("ge", "Georgia",                                  "+995", "geo"),
            Country("de", "Germany",                                  "+49",  "deu"),
            Country("gh", "Ghana",                                    "+233", "gha"),
            Country("gi", "Gibraltar",                                "+350", "gib"),
            Country("gr", "Greece",                                   "+30",  "grc"),
            Country("gl", "Greenland",                                "+299", "grl"),
            Country("gd", "Grenada and Carriacuo",                    "+1 473", "grd"),
            Country("gp", "Guadeloupe",                               "+590", "glp"),
            Country("gu", "Guam",                                     "+1 671", "gum"),
            Country("gt", "Guatemala",                                "+502", "gtm"),
            Country("gg", "Guernsey",                                 "+44 1481", "ggy"),
            Country("gn", "Guinea",                                   "+224", "gin"),
            Country("gw", "Guinea-Bissau",                            "+245", "gnb"),
            Country("gy", "Guyana",                                   "+592", "guy"),
            Country("ht", "Haiti",                                    "+509", "hti"),
            Country("hn", "Honduras",                                 "+504", "hnd"),
            Country("hk", "Hong Kong",                                "+852", "hkg"),
            Country("hu", "Hungary",                                  "+36",  "hun"),
            Country("is", "Iceland",                                  "+354", "isl"),
            Country("in", "India",                                    "+91",  "ind"),
            Country("id", "Indonesia",                                "+62",  "idn"),
            Country("ir", "Iran",                                     "+98",  "irn"),
            Country("iq", "Iraq",                                     "+964", "irq"),
            Country("ie", "Ireland",                                  "+353", "irl"),
            Country("im", "Isle of Man",                              "+44 1624", "imn"),
            Country("il", "Israel",                                   "+972", "isr"),
            Country("it", "Italy",                                    "+39",  "ita"),
            Country("ci", "Ivory Coast",                              "+225", "civ"),
            Country("jm", "Jamaica",                                  "+1 876", "jam"),
            Country("jp", "Japan",                                    "+81",  "jpn"),
            Country("je", "Jersey",                                   "+44 1534", "jey"),
            Country("jo", "Jordan",                                   "+962", "jor"),
            Country("kz", "Kazakhstan",                               "+7 6", "kaz"),
            Country("ke", "Kenya",                                    "+254", "ken"),
            Country("ki", "Kiribati",                                 "+686", "kir"),
            Country("kp", "North Korea",                              "+850", "prk"),
            Country("kr", "Korea, South",                             "+82",  "kor"),
            Country("kw", "Kuwait",                                   "+965", "kwt"),
            Country("kg", "Kyrgyzstan",                               "+996", "kgz"),
            Country("la", "Laos",                                     "+856", "lao"),
            Country("lv", "Latvia",                                   "+371", "lva"),
            Country("lb", "Lebanon",                                  "+961", "lbn"),
            Country("ls", "Lesotho",                                  "+266", "lso"),
            Country("lr", "Liberia",                                  "+231", "lbr"),
            Country("ly", "Libya",                                    "+218", "lby"),
            Country("li", "Liechtenstein",                            "+423", "lie"),
            Country("lt", "Lithuania",                                "+370", "ltu"),
            Country("lu", "Luxembourg",                               "+352", "lux"),
            Country("mo", "Macao",                                    "+853", "mac"),
            Country("mk", "Macedonia",                                "+389", "mkd"),
            Country("mg", "Madagascar",                               "+261", "mdg"),
            Country("mw", "Malawi",                                   "+265", "mwi"),
            Country("my", "Malaysia",                                 "+60",  "mys"),
            Country("mv", "Maldives",                                 "+960", "mdv"),
            Country("ml", "Mali",                                     "+223", "mli"),
            Country("mt", "Malta",                                    "+356", "mlt"),
            Country("mh", "Marshall Islands",                         "+692", "mhl"),
            Country("mq", "Martinique",                               "+596", "mtq"),
            Country("mr", "Mauritania",                               "+222", "mrt"),
            Country("mu", "Mauritius",                                "+230", "mus"),
            Country("yt", "Mayotte",                                  "+262 269", "myt"),
            Country("mx", "Mexico",                                   "+52",  "mex"),
            Country("fm", "Micronesia, Federated States of",          "+691", "fsm"),
            Country("mi", "Midway Islands",                           "+1",   "mid"), // no flag glyph; numbers are in Hawaii's +1 808 (US)
            Country("md", "Moldova",                                  "+373", "mda"),
            Country("mc", "Monaco",                                   "+377", "mco"),
            Country("mn", "Mongolia",                                 "+976", "mng"),
            Country("me", "Montenegro",                               "+382", "mne"),
            Country("ms", "Montserrat",                               "+1 664", "msr"),
            Country("ma", "Morocco",                                  "+212", "mar"),
            Country("mz", "Mozambique",                               "+258", "moz"),
            Country("mm", "Myanmar",                                  "+95",  "mmr"),
            Country("na", "Namibia",                                  "+264", "nam"),
            Country("nr", "Nauru",                                    "+674", "nru"),
            Country("np", "Nepal",                                    "+977", "npl"),
            Country("nl", "Netherlands",                              "+31",  "nld"),
            Country("an", "Netherlands Antilles",                     "+599", "ant"), // legacy code; no flag glyph
            Country("nc", "New Caledonia",                            "+687", "ncl"),
            Country("nz", "New Zealand",                              "+64",  "nzl"),
            Country("ni", "Nicaragua",                                "+505", "nic"),
            Country("ne", "Niger",                                    "+227", "ner"),
            Country("ng", "Nigeria",                                  "+234", "nga"),
            Country("nu", "Niue",                                     "+683", "niu"),
            Country("nf", "Norfolk Island",                           "+672 3", "nfk"),
            Country("mp", "Northern Mariana Islands",                 "+1 670", "mnp"),
            Country("no", "Norway",                                   "+47",  "nor"),
            Country("om", "Oman",                                     "+968", "omn"),
            Country("pk", "Pakistan",                                 "+92",  "pak"),
            Country("pw", "Palau",                                    "+680", "plw"),
            Country("ps", "Palestinian Territories",                  "+970", "pse"),
            Country("pa", "Panama",                                   "+507", "pan"),
            Country("pg", "Papua New Guinea",                         "+675", "png"),
            Country("py", "Paraguay",                                 "+595", "pry"),
            Country("pe", "Peru",                                     "+51",  "per"),
            Country("ph", "Philippines",                              "+63",  "phl"),
            Country("pn", "Pitcairn",                                 "+64",  "pcn"), // shares +64 with New Zealand
            Country("pl", "Poland",                                   "+48",  "pol"),
            Country("pt", "Portugal",                                 "+351", "prt"),
            Country("pr", "Puerto Rico",                              "+1 787", "pri"),
            Country("qa", "Qatar",                                    "+974", "qat"),
            Country("re", "Réunion Island",                           "+262", "reu"),
            Country("ro", "Romania",                                  "+40",  "rou"),
            Country("ru", "Russia",                                   "+7",   "rus"), // shares with KZ
            Country("rw", "Rwanda",                                   "+250", "rwa"),
            Country("bq", "Saba",                                     "+599 4", "bes"), // Bonaire/Saba/Statia split
            Country("bq", "Saint Eustatius",                          "+599 3", "bes"), // Bonaire/Saba/Statia split
            Country("sh", "Saint Helena",                             "+290", "shn"),
            Country("kn", "Saint Kitts and Nevis",                    "+1 869", "kna"),
            Country("lc", "Saint Lucia",                              "+1 758", "lca"),
            Country("pm", "Saint-Pierre and Miquelon",                "+508", "spm"),
            Country("vc", "Saint Vincent and the Grenadines",         "+1 784", "vct"),
            Country("ws", "Samoa",                                    "+685", "wsm"),
            Country("sm", "San Marino",                               "+378", "smr"),
            Country("st", "Sao Tome and Principe",                    "+239", "stp"),
            Country("sa", "Saudi Arabia",                             "+966", "sau"),
            Country("sn", "Senegal",                                  "+221", "sen"),
            Country("rs", "Serbia",                                   "+381", "srb"),
            Country("sl", "Sierra Leone",                             "+232", "sle"),
            Country("sg", "Singapore",                                "+65",  "sgp"),
            Country("sx", "Sint Maarten",                             "+599 5", "sxm"),
            Country("sk", "Slovakia",                                 "+421", "svk"),
            Country("si", "Slovenia",                                 "+386", "svn"),
            Country("sb", "Solomon Islands",                          "+677", "slb"),
            Country("so", "Somalia",                                  "+252", "som"),
            Country("za", "South Africa",                             "+27",  "zaf"),
            Country("gs", "South Georgia and the South Sandwich Islands", "+500", "sgs"), // shares +500 with Falklands
            Country("es", "Spain",                                    "+34",  "esp"),
            Country("lk", "Sri Lanka",                                "+94",  "lka"),
            Country("sd", "Sudan",                                    "+249", "sdn"),
            Country("sr", "Suriname",                                 "+597", "sur"),
            Country("sj", "Svalbard and Jan Mayen Islands",           "+47",  "sjm"), // shares +47 with Norway
            Country("sz", "Swaziland",                                "+268", "swz"),
            Country("se", "Sweden",                                   "+46",  "swe"),
            Country("ch", "Switzerland",                              "+41",  "che"),
            Country("sy", "Syria",                                    "+963", "syr"),
            Country("tw", "Taiwan",                                   "+886", "twn"),
            Country("tj", "Tajikistan",                               "+992", "tjk"),
            Country("tz", "Tanzania",                                 "+255", "tza"),
            Country("th", "Thailand",                                 "+66",  "tha"),
            Country("tg", "Togo",                                     "+228", "tgo"),
            Country("tk", "Tokelau",                                  "+690", "tkl"),
            Country("to", "Tonga",                                    "+676", "ton"),
            Country("tt", "Trinidad and Tobago",                      "+1 868", "tto"),
            Country("sh", "Tristan da Cunha",                         "+290 8", "shn"), // sub-prefix of Saint Helena's +290
            Country("tn", "Tunisia",                                  "+216", "tun"),
            Country("tr", "Turkey",                                   "+90",  "tur"),
            Country("tm", "Turkmenistan",                             "+993", "tkm"),
            Country("tc", "Turks and Caicos Islands",                 "+1 649", "tca"),
            Country("tv", "Tuvalu",                                   "+688", "tuv"),
            Country("ug", "Uganda",                                   "+256", "uga"),
            Country("ua", "Ukraine",                                  "+380", "ukr"),
            Country("ae", "United Arab Emirates",                     "+971", "are"),
            Country("gb", "United Kingdom",                           "+44",  "gbr"),
            Country("uy", "Uruguay",                                  "+598", "ury"),
            Country("uz", "Uzbekistan",                               "+998", "uzb"),
            Country("vu", "Vanuatu",                                  "+678", "vut"),
            Country("va", "Vatican City",                             "+39",  "vat"), // shares +39 with Italy
            Country("ve", "Venezuela",                                "+58",  "ven"),
            Country("vn", "Vietnam",                                  "+84",  "vnm"),
            Country("vg", "British Virgin Islands",                   "+1 284", "vgb"),
            Country("vi", "United States Virgin Islands",             "+1 340", "vir"),
            Country("um", "Wake Island",                              "+1",   "wak"), // numbers are in Hawaii's +1 808 (US), like Midway
            Country("wf", "Wallis and Futuna Islands",                "+681", "wlf"),
            Country("eh", "Western Sahara",                           "+212 5288", "esh"), // sub-prefix of Morocco
            Country("ye", "Yemen",                                    "+967", "yem"),
            Country("zm", "Zambia",                                   "+260", "zmb"),
            Country("zw", "Zimbabwe",                                 "+263", "zwe"),
        )

        /**
         * US fallback used by [defaultCountry] when neither the requested
         * code nor "us" is found in the given list.
         */
        private val US_FALLBACK = Country("us", "United States", "+1", "usa")

        /**
         * Best-effort Country for raw E.164. Walks [countries] sorted by
         * dialing-code digit count, longest first, so the longest matching
         * code wins. Returns the country and up to 15 remaining digits.
         */
        @Throws(IOException::class)
        fun parseE164(raw: String, countries: List<Country> = all): Pair<Country, String>? {
            // Drops "+", spaces, dashes, parentheses and any other non-digit, so "+1 (684)
            // 555-1234" becomes "16845551234". Char.isDigit also accepts Unicode decimal digits
            // outside ASCII. Those stay in the string but never equal the ASCII code digits in the
            // table, so a number written in them does not match.
            val digitsOnly = raw.filter { it.isDigit() }
            // A raw value with no digits, such as "" or "+", returns null before the table is
            // sorted or scanned.
            if (digitsOnly.isEmpty()) return null
            // Sorts by the number of digits in the code, not by string length, so the spaces
            // inside "+1 684" do not count. sortedByDescending is stable, so codes of equal length
            // keep their order in [countries]. For +1 this makes "us" win over "ca", "mi" and "um"
            // (so a Hawaii +1 808 number is United States), and for +61 "au" wins over "cx" and
            // "cc". Reordering the table changes which entry is returned for a shared code. The
            // sort runs again on every call.
            val sorted = countries.sortedByDescending { it.dialingCode.count { c -> c.isDigit() } }
            // Walks codes by descending digit count. For example, "+212 5288" with seven digits is
            // tried before Morocco's "+212", and "+44 1481" with six is tried before "+44".
            // Tracing "+7 6..." gives "76..." and matches Kazakhstan's "+7 6" ahead of Russia's
            // "+7", while "+7 9..." misses "76" and lands on Russia. Likewise "16845551234"
            // matches American Samoa's "1684" before any bare "1".
            for (country in sorted) {
                // Strips the space inside codes like "+599 7" so that the prefix test compares
                // "5997" against the digit-only input. This runs again for each entry on every
                // call.
                val codeDigits = country.dialingCode.filter { it.isDigit() }
                // Skips an entry whose code has no digits. Such an entry would otherwise match
                // every input, because any string starts with the empty string.
                if (codeDigits.isEmpty()) continue
                // Checks only that the code is a prefix; nothing checks how many digits follow. A
                // "+599 1..." number misses every four-digit +599 sub-prefix and falls through to
                // Netherlands Antilles' "599". An input that is exactly a code, such as "+44",
                // matches "gb" with nothing left over.
                if (digitsOnly.startsWith(codeDigits)) {
                    // Keeps at most 15 digits after the code and silently drops any beyond that.
                    // For "+44 20 7946 0000 12345 6" the subscriber part has 16 digits, and the
                    // final "6" is lost. An input equal to the code gives an empty subscriber
                    // string rather than null.
                    val subscriber = digitsOnly.drop(codeDigits.length).take(15)
                    // Returns the first entry in sorted order whose code digits prefix the input.
                    // For a shared code such as +61, that is whichever of "au", "cx" and "cc"
                    // appears first in the list passed in.
                    return country to subscriber
                }
            }
            // Reached when no code prefixes the digits. For example, "0044 20..." begins with "0"
            // and no code in the table starts with 0, so it returns null. The same happens for any
            // input when the list is empty.
            return null
        }

        /**
         * Resolve a default Country from an ISO-3166-1 alpha-2 code.
         * Returns the matching Country when present in [countries];
         * otherwise the "us" entry of [countries], or [US_FALLBACK].
         */
        fun defaultCountry(iso2Lower: String?, countries: List<Country> = all): Country {
            // Both null and "" skip the lookup and go straight to the United States fallback.
            if (!iso2Lower.isNullOrEmpty()) {
                // Lowercases despite the parameter name, so "DE" or "De" still finds the "de"
                // entry. The table stores every iso2 value in lowercase.
                val lower = iso2Lower.lowercase()
                // Returns the first entry with that code, so for a repeated iso2 the earliest one
                // wins. For example, "ci" gives Côte d'Ivoire, not the later Ivory Coast entry. An
                // unknown code such as "xx" falls through to the line below.
                countries.firstOrNull { it.iso2 == lower }?.let { return it }
            }
            // Prefers the list's own "us" entry and uses US_FALLBACK only when the list has none,
            // including an empty list. US_FALLBACK has the same four field values as the table's
            // first entry, so under data class equality it equals that entry even though it is a
            // separate object.
            return countries.firstOrNull { it.iso2 == "us" } ?: US_FALLBACK
        }
    }
}
