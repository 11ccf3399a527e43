package com.calvetro.commons.ftpservice;

/**
 * A job or a transfer is QUEUED from creation until the queue reaches it.
 */
public enum TransferStatus {
	QUEUED, RESOLVING, RUNNING, CANCELING, STOPED, FINISHED, ERROR
}
