// Stand-in for androidx.credentials.exceptions: the failures the Credential Manager stand-in raises.
package androidx.credentials.exceptions

open class GetCredentialException(val type: String, errorMessage: CharSequence?) :
    Exception(errorMessage?.toString())

class NoCredentialException(errorMessage: CharSequence?) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", errorMessage)
