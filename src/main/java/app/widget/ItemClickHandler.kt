/*
 * Marker interface that declares no members.
 */
package app.widget

interface ItemClickHandler
