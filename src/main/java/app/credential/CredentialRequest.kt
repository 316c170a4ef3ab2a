package app.credential

// A FIDO credential request, passed through to the FIDO service.
class CredentialRequest
