/*
 * Groups passport entries by projectId lazily, for use with Kotlin's Grouping operations such as
 * eachCount or fold.
 */
package info.fenvefen.prov.provisioning

import info.fenvefen.prov.security.Passports


internal class ProjectGrouping(private val source: Iterable<Passports.Entry>) :
    Grouping<Passports.Entry, String> {
    override fun sourceIterator(): Iterator<Passports.Entry> = source.iterator()
    /**
     * Entries with an empty projectId share one group.
     */
    override fun keyOf(element: Passports.Entry): String = element.projectId
}
