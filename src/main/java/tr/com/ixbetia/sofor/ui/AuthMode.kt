package tr.com.ixbetia.sofor.ui

enum class AuthMode { LOGIN, REGISTER, PENDING }
