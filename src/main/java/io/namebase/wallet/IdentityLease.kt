package io.namebase.wallet

/**
 * Holds the one value that currently holds the lease; callers compare it by identity (`===`) to
 * tell whether an object still holds it.
 */
internal class IdentityLease<T : Any> {
    @Volatile
    var value: T? = null
}
