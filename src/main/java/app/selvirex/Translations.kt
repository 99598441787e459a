/*
 * Holds a fixed catalog of translation entries, each naming one asset file and the labels used to
 * show it. ALL fixes the picker order, TRANSLIT sits outside that list, and byId joins both so any
 * entry can be found by its id string.
 */
package app.selvirex

/**
 * Translations bundled as app assets.
 */
object Translations {
    /**
     * id is the lookup key in byId, and assetFileName is the asset to read. isHtml defaults to
     * false, and in this catalog only TRANSLIT sets it to true.
     */
    data class Entry(
        val id: String,
        val language: String,
        val translator: String,
        val shortName: String,
        val assetFileName: String,
        /** Asset is HTML rather than plain text */
        val isHtml: Boolean = false,
    ) {
        /**
         * Rebuilt from the fields on each access. For example, the German entry gives "German —
         * Bubenheim & Elyas".
         */
        val pickerLabel: String get() = "$language — $translator"   // "English — Sahih International"
        /**
         * Uses shortName instead of the full translator name. For example, the Turkish entry gives
         * "Turkish · Diyanet".
         */
        val homeLabel: String get() = "$language · $shortName"      // short label
    }

    /** Selectable translations */
    val ALL: List<Entry> = listOf(
        Entry("sahih",      "English",     "Sahih International",   "Sahih",       "en.sahih.txt"),
        Entry("pickthall",  "English",     "Pickthall",            "Pickthall",   "en.pickthall.txt"),
        Entry("itani",      "English",     "Itani",                "Itani",       "en.itani.txt"),
        Entry("arberry",    "English",     "Arberry",              "Arberry",     "en.arberry.txt"),
        Entry("hilali",     "English",     "Hilali & Khan",        "Hilali",      "en.hilali.txt"),
        Entry("maududi",    "English",     "Maududi",              "Maududi",     "en.maududi.txt"),
        Entry("hamidullah", "French",      "Hamidullah",           "Hamidullah",  "fr.hamidullah.txt"),
        Entry("bubenheim",  "German",      "Bubenheim & Elyas",    "Bubenheim",   "de.bubenheim.txt"),
        Entry("garcia",     "Spanish",     "Muhammad Isa García",  "García",      "es.garcia.txt"),
        Entry("piccardo",   "Italian",     "Piccardo",             "Piccardo",    "it.piccardo.txt"),
        Entry("elhayek",    "Portuguese",  "El-Hayek",             "El-Hayek",    "pt.elhayek.txt"),
        Entry("siregar",    "Dutch",       "Siregar",              "Siregar",     "nl.siregar.txt"),
        Entry("diyanet",    "Turkish",     "Diyanet İşleri",       "Diyanet",     "tr.diyanet.txt"),
        Entry("ahmeti",     "Albanian",    "Sherif Ahmeti",        "Ahmeti",      "sq.ahmeti.txt"),
        Entry("korkut",     "Bosnian",     "Korkut",               "Korkut",      "bs.korkut.txt"),
        Entry("indonesian", "Indonesian",  "Kemenag",              "Kemenag",     "id.indonesian.txt"),
        Entry("basmeih",    "Malay",       "Basmeih",              "Basmeih",     "ms.basmeih.txt"),
        Entry("musayev",    "Azerbaijani", "Musayev",              "Musayev",     "az.musayev.txt"),
        Entry("barwani",    "Swahili",     "Al-Barwani",           "Barwani",     "sw.barwani.txt"),
        Entry("abduh",      "Somali",      "Abduh",                "Abduh",       "so.abduh.txt"),
        Entry("berg",       "Norwegian",   "Einar Berg",           "Berg",        "no.berg.txt"),
        Entry("bielawski",  "Polish",      "Bielawski",            "Bielawski",   "pl.bielawskiego.txt"),
    )

    /** Transliteration entry; not part of ALL but reachable through byId */
    val TRANSLIT = Entry("translit", "English", "Transliteration", "Transliteration", "en.transliteration.txt", isHtml = true)

    /**
     * Built with associateBy, so if two entries shared an id the later one would win. Here the 22
     * ALL ids and "translit" are all distinct, so the map has 23 keys in list order. An unknown id
     * gives null from get.
     */
    val byId: Map<String, Entry> = (ALL + TRANSLIT).associateBy { it.id }
}
