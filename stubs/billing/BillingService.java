/*
 * Stand-in for the device's billing service, which no package registry serves.
 * It holds only what game.menu.PurchaseDialog calls, and it answers unpaid, always.
 */
package billing;

public final class BillingService {

	/** Asks for the payment and waits for the answer: true only once it is paid. */
	public static boolean pay() {
		return false;
	}
}
