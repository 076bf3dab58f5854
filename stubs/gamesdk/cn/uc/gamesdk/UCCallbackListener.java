/*
 * Plain stand-in for the platform's sign-in and billing SDK (cn.uc.gamesdk), which no registry
 * serves and which is not rebuilt here: only the members that the game calls.
 */
package cn.uc.gamesdk;

public interface UCCallbackListener<T> {
	void callback(int code, T data);
}
