/*
 * Holds one client's PAMM settings so they can be edited and sent back.
 */
package com.zalrilio.trade;

/**
 * One client of a PAMM account: its allocation (param) and whether it takes part (active), as
 * GET_MMMODE lists them and SET_MMMODE writes them back.
 */
public class PammAllocation {
	private String clientCode;
	private int param;
	/**
	 * status is fixed at construction; only param and active have setters, so those two are what
	 * an edit can change.
	 */
	private boolean status;
	private boolean active;

	public PammAllocation(String clientCode, int param, boolean status, boolean active) {
		this.clientCode = clientCode;
		this.param = param;
		this.status = status;
		this.active = active;
	}

	public String getClientCode() {
		return clientCode;
	}

	public int getParam() {
		return param;
	}

	public void setParam(int param) {
		this.param = param;
	}

	public boolean isStatus() {
		return status;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
