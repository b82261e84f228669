/*
 * Outcome of a transfer, given as one of four statuses plus an optional message; success() is true
 * only for SUCCESS, and ok() leaves the message null.
 */
package com.belrezo.api;

public final class TransferResult {
    public enum Status { SUCCESS, INSUFFICIENT_FUNDS, CONFLICT, FAILED }
    private final Status status;
    private final String message;
    public TransferResult(Status status, String message) { this.status = status; this.message = message; }
    public static TransferResult ok() { return new TransferResult(Status.SUCCESS, null); }
    public Status status() { return status; }
    public String message() { return message; }
    public boolean success() { return status == Status.SUCCESS; }
}
