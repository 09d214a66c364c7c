/*
 * Rewrites a generated sing-box style config map so that per-rule DNS address-family policies,
 * stored under a private marker key, become plain rules. finalizeGeneratedConfig first derives
 * inbound route "resolve" rules from the DNS rules while they still carry their markers. It then
 * strips the markers and inserts predefined NOERROR rules that answer the unwanted query type with
 * no records, plus one final rule for the DNS-wide policy. routeDnsRule is where a DNS rule gets
 * its marker, so it must run before finalizing.
 */
package io.nekohasekai.sagernet.fmt

import moe.landaro.nb4a.SingBoxOptions

private const val DNS_POLICY = "_neko_dns_policy"

/**
 * Only the two *_only policies are softened to their prefer_* form; every other value, including
 * unknown ones, is returned unchanged.
 */
fun dnsLookupPreference(policy: String): String = when (policy) {
    "ipv4_only" -> "prefer_ipv4"
    "ipv6_only" -> "prefer_ipv6"
    else -> policy
}

fun fakeDnsStrategy(ipv6Dns: Boolean): String = if (ipv6Dns) "ipv6_only" else "ipv4_only"

fun finalizeGeneratedConfig(config: MutableMap<String, Any?>): Map<String, Any?> {
    // Without a dns object nothing is rewritten, not even the inbounds' domain_strategy.
    val dns = config["dns"] as? MutableMap<String, Any?> ?: return config
    // Removed up front so the top-level marker never reaches the output; it drives only the
    // trailing catch-all rule.
    val finalPolicy = dns.remove("_neko_final_dns_policy") as? String
    val rules = (dns["rules"] as? List<*>).orEmpty()
    // Must run before the loop, because the loop strips the marker only from copies, so the
    // original maps still carry the policy that the resolve rules read.
    resolveGeneratedInbounds(config, rules)
    val generated = ArrayList<Any?>()

    rules.forEachIndexed { index, value ->
        val rule = (value as? Map<*, *>)?.toMutableMap() as? MutableMap<String, Any?>
            ?: error("dns.rules[$index]: expected object")
        // The marker is dropped from every rule, even when its action is not route and no policy
        // is applied.
        val policy = rule.remove(DNS_POLICY) as? String
        if (policy != null && (rule["action"] == null || rule["action"] == "route")) {
            // A rule that has both a policy marker and an explicit strategy is rejected rather
            // than merged.
            require(!rule.containsKey("strategy")) {
                "dns.rules[$index].strategy: replace the legacy action with query_type/ip_version rules"
            }
            require(policy in setOf("as_is", "", "prefer_ipv4", "prefer_ipv6", "ipv4_only", "ipv6_only")) {
                "dns.rules[$index]: unsupported address-family policy"
            }
            // The blocked family is the opposite one: ipv4_only answers AAAA queries empty and
            // ipv6_only answers A queries empty, while prefer and as_is policies add nothing.
            val family = when (policy) {
                "ipv4_only" -> "AAAA"
                "ipv6_only" -> "A"
                else -> null
            }
            if (family != null) {
                // Only matching keys remain: the action and per-query options are removed, so the
                // predefined rule matches the same queries without inheriting the server.
                val selector = rule.filterKeys {
                    it !in setOf(
                        "action",
                        "server",
                        "disable_cache",
                        "rewrite_ttl",
                        "timeout",
                        "client_subnet",
                        "remove_client_subnet",
                        "disable_optimistic_cache",
                        "speculative",
                        "race",
                    )
                }
                // Example: {domain:[x], server:s, policy ipv4_only} yields {type:logical,
                // mode:and, rules:[{domain:[x]},{query_type:[AAAA]}], action:predefined,
                // rcode:NOERROR}, placed just before {domain:[x], server:s}; a rule with no
                // matchers yields only {query_type:[AAAA]}.
                val predefined: MutableMap<String, Any?> = if (selector.isEmpty()) linkedMapOf(
                    "query_type" to listOf(family)
                ) else linkedMapOf(
                    "type" to "logical",
                    "mode" to "and",
                    "rules" to listOf(selector, mapOf("query_type" to listOf(family))),
                )
                predefined["action"] = "predefined"
                predefined["rcode"] = "NOERROR"
                generated.add(predefined)
            }
        }
        generated.add(rule)
    }
    val fallbackFamily = when (finalPolicy) {
        "ipv4_only" -> "AAAA"
        "ipv6_only" -> "A"
        else -> null
    }
    // Appended after all the rules, so it only catches queries that no earlier rule handled.
    if (fallbackFamily != null) generated.add(
        mapOf(
            "query_type" to listOf(fallbackFamily),
            "action" to "predefined",
            "rcode" to "NOERROR",
        ),
    )
    dns["rules"] = generated
    return config
}

// Turns an inbound's legacy domain_strategy into route "resolve" rules mirroring the DNS rules.
@Suppress("UNCHECKED_CAST")
private fun resolveGeneratedInbounds(config: MutableMap<String, Any?>, dnsRules: List<*>) {
    val inbounds = config["inbounds"] as? List<*> ?: return
    val resolveRules = ArrayList<Map<String, Any?>>()
    val legacyPolicies = setOf("", "as_is", "prefer_ipv4", "prefer_ipv6", "ipv4_only", "ipv6_only")
    // These keys are actions or per-query options, not matchers, so they are removed before
    // deciding whether a DNS rule can be copied into a route rule.
    val generatedKeys = setOf(
        "action", "server", "disable_cache", "rewrite_ttl", "timeout",
        "client_subnet", "remove_client_subnet", "disable_optimistic_cache",
        "speculative", "race", DNS_POLICY, "rcode", "answer", "ns", "extra",
    )
    // A DNS rule is mirrored only if all of its remaining keys are in this set; any other matcher
    // makes it skipped.
    val dedicatedMatchers = setOf(
        "inbound", "domain", "domain_suffix", "domain_keyword", "domain_regex",
        "user_id", "rule_set", "invert", "process_name", "process_path",
        "package_name", "source_ip_cidr", "source_port", "source_port_range",
    )
    val migrated = ArrayList<Any?>(inbounds.size)
    inbounds.forEachIndexed { index, source ->
        val inbound = (source as? Map<String, Any?>)?.toMutableMap()
        if (inbound == null) {
            migrated.add(source)
            return@forEachIndexed
        }
        val policy = inbound["domain_strategy"] as? String
        if (policy == null || policy !in legacyPolicies) {
            migrated.add(inbound)
            return@forEachIndexed
        }
        inbound.remove("domain_strategy")
        // Neutral policies just lose the key and add no resolve rules.
        if (policy == "" || policy == "as_is") {
            migrated.add(inbound)
            return@forEachIndexed
        }
        // A missing or empty tag falls back to the inbound's list index, such as "0", which is
        // then set on the inbound and used as the inbound matcher value.
        val tag = ((inbound["tag"] as? String)?.takeIf { it.isNotEmpty() } ?: index.toString()).also { inbound["tag"] = it }
        // earlierPayloads collects the payloads already mirrored; each later resolve rule excludes
        // them through an inverted or, which keeps first-match order as in the DNS rules.
        val earlierPayloads = ArrayList<Map<String, Any?>>()
        var shadowedByCatchAll = false
        for (value in dnsRules) {
            val rule = value as? Map<String, Any?> ?: continue
            // Rules that send to dns-fake are never mirrored.
            if (rule["server"] == "dns-fake") continue
            val action = rule["action"] as? String
            if (action != null && action != "route") continue
            val payload = rule.filterKeys { it !in generatedKeys }
            if (payload.keys.any { it !in dedicatedMatchers }) {
                continue
            }
            val rulePolicy = rule[DNS_POLICY] as? String
            // A rule's own non-neutral policy wins over the inbound's.
            val resolveStrategy = rulePolicy?.takeIf { it.isNotEmpty() && it != "as_is" } ?: policy
            addResolveRule(tag, earlierPayloads, resolveRules, payload, resolveStrategy)
            // A rule with no matchers catches everything, so any later rules and the inbound
            // fallback could never match.
            if (payload.isEmpty()) {
                shadowedByCatchAll = true
                break
            }
            earlierPayloads.add(payload)
        }
        if (!shadowedByCatchAll) {
            // Example: inbound "in" with prefer_ipv4 and one DNS rule {domain:[a]} marked
            // ipv6_only yields and[inbound in, domain a] with ipv6_only, then and[inbound in, not
            // or[domain a]] with prefer_ipv4.
            addResolveRule(tag, earlierPayloads, resolveRules, emptyMap(), policy)
        }
        migrated.add(inbound)
    }
    config["inbounds"] = migrated
    if (resolveRules.isNotEmpty()) {
        val route = (config["route"] as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
        val routeRules = route["rules"] as? List<Any?> ?: emptyList<Any?>()
        // Resolve rules go in front of the existing route rules so they are evaluated first.
        route["rules"] = resolveRules + routeRules
        config["route"] = route
    }
}

private fun addResolveRule(
    tag: String,
    earlierPayloads: List<Map<String, Any?>>,
    out: MutableList<Map<String, Any?>>,
    matcher: Map<String, Any?>,
    strategy: String,
) {
    // The conditions are anded: the inbound tag, the matcher if there is one, and "none of the
    // earlier payloads".
    val conditions = mutableListOf<Map<String, Any?>>(mapOf("inbound" to listOf(tag)))
    if (matcher.isNotEmpty()) conditions.add(matcher)
    if (earlierPayloads.isNotEmpty()) conditions.add(
        mapOf("type" to "logical", "mode" to "or", "rules" to earlierPayloads.toList(), "invert" to true)
    )
    out.add(
        mapOf(
            "type" to "logical",
            "mode" to "and",
            "rules" to conditions,
            "action" to "resolve",
            "strategy" to strategy,
        ),
    )
}

fun SingBoxOptions.DNSRule_DefaultOptions.routeDnsRule(server: String, policy: String?) {
    this.server = server
    // A null policy is stored as as_is, which finalizeGeneratedConfig accepts and turns into no
    // extra rule.
    _hack_config_map[DNS_POLICY] = policy ?: "as_is"
}
