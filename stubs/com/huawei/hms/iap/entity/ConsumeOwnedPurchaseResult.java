/*
 * Stand-in for the channel in-app purchase SDK: the answer to a successful consume.
 */
package com.huawei.hms.iap.entity;

/**
 * Empty here, while the SDK's result also carries the consumed purchase's data and signature.
 */
public class ConsumeOwnedPurchaseResult {
}
