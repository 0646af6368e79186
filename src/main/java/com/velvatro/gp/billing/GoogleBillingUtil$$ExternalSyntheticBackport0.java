package com.velvatro.gp.billing;

/**
 * Empty final class with no members or methods to call.
 */
public final /* synthetic */ class GoogleBillingUtil$$ExternalSyntheticBackport0 {
}
