package app.network

// Accepts only the echo reply to this socket's request: type 0 (IPv4) or 129 (IPv6) with code 0,
// the datagram socket's local port as echo id, the attempt as sequence and the request's token.
fun validateEchoResponse(response: ByteArray, length: Int, isV6: Boolean, localPort: Int, identifier: Int, token: ByteArray): Boolean {
    if (length < 8 + token.size || length > response.size) return false
    if ((response[0].toInt() and 0xff) != (if (isV6) 129 else 0) || response[1].toInt() != 0) return false
    val echoId = ((response[4].toInt() and 0xff) shl 8) or (response[5].toInt() and 0xff)
    val sequence = ((response[6].toInt() and 0xff) shl 8) or (response[7].toInt() and 0xff)
    return echoId == localPort && sequence == identifier && token.indices.all { response[8 + it] == token[it] }
}
