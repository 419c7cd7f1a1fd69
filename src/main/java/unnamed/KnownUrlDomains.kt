package unnamed

/**
 * Domain endings that make a bare address such as "example.com/page" count as a web URL
 * (String.isWebUrl).
 */
fun knownUrlDomains(): List<String> = listOf(
    ".com", ".net", ".org", ".edu", ".gov", ".info", ".io", ".co", ".me", ".app", ".dev",
    ".uk", ".de", ".fr", ".jp", ".cn", ".in", ".ru", ".br", ".it", ".es", ".ca", ".au"
)
