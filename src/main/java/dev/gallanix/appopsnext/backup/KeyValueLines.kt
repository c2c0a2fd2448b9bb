package dev.gallanix.appopsnext.backup

/** 行リストから `key=value` 行だけを取り出し、前後の空白を除いたマップにするヘルパ。 */
internal fun List<String>.keyValues(): Map<String, String> =
    this.filter { it.contains('=') }
        .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
