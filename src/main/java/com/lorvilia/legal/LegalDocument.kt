/*
 * Immutable content of one legal text in one language, tagged with its type and version.
 */
package com.lorvilia.legal

data class LegalDocument(
    val type: LegalDocumentType,
    val version: String,
    val title: String,
    val effectiveDate: String,
    val paragraphs: List<String>,
)
