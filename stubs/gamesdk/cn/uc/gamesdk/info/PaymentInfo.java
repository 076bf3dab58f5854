/*
 * Plain stand-in for the platform's sign-in and billing SDK (cn.uc.gamesdk), which no registry
 * serves and which is not rebuilt here: only the members that the game calls.
 */
package cn.uc.gamesdk.info;

public class PaymentInfo {
	private int serverId;
	private boolean allowContinuousPay;
	private String customInfo;
	private float amount;

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public void setAllowContinuousPay(boolean allowContinuousPay) {
		this.allowContinuousPay = allowContinuousPay;
	}

	public void setCustomInfo(String customInfo) {
		this.customInfo = customInfo;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}
}
