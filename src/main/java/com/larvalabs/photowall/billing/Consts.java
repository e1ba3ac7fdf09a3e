package com.larvalabs.photowall.billing;

/**
 * Answers of the in-app billing service.
 */
public class Consts {

    /** The outcome of a billing request. */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED
    }

    /** The state of a purchased item. */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED
    }
}
