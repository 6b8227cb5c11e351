/*
 * Kinds of legal text that LegalDocuments can build, each carrying a string id.
 */
package com.lorvilia.legal

enum class LegalDocumentType(val id: String) {
    TERMS("terms"),
    PRIVACY("privacy"),
    EEA_UK_PRIVACY("eea_uk_privacy"),
    US_PRIVACY("us_privacy"),
}
