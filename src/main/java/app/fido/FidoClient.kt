/*
 * Has no members or state of its own.
 */
package app.fido

class FidoClient
