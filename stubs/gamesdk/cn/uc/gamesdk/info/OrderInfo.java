/*
 * Plain stand-in for the platform's sign-in and billing SDK (cn.uc.gamesdk), which no registry
 * serves and which is not rebuilt here: only the members that the game calls.
 */
package cn.uc.gamesdk.info;

/** The order that a payment answers with; the game reads nothing of it. */
public class OrderInfo {
}
