package com.sollerix.aplink.v1;

/**
 * Package-private with no members, so only usable inside this package.
 */
class ApLinkPayload {
}
