/*
 * Lists the five navigation destinations in declaration order.
 */
package info.fenvefen.prov.ui

enum class NavItem { HOME, SITE, NEWS, RECORDS, SHARE }
