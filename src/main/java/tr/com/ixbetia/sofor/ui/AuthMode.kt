package tr.com.ixbetia.sofor.ui

// ===================== OTURUM (AUTH) =====================

enum class AuthMode { LOGIN, REGISTER, PENDING }
