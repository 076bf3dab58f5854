/*
 * Plain stand-in for the platform's sign-in and billing SDK (cn.uc.gamesdk), which no registry
 * serves and which is not rebuilt here: only the members that the game calls.
 */
package cn.uc.gamesdk.info;

public class GameParamInfo {
	private int cpId;
	private int gameId;
	private int serverId;

	public void setCpId(int cpId) {
		this.cpId = cpId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getCpId() {
		return cpId;
	}

	public int getGameId() {
		return gameId;
	}

	public int getServerId() {
		return serverId;
	}
}
