package app.util;

/**
 * Credit card number checks.
 */
public class CreditCardUtils {

	/**
	 * Luhn check of a card number. Spaces and dashes are ignored; any other non-digit, or fewer
	 * than 12 digits, makes it invalid.
	 */
	public static boolean isValidCardNumber(String number) {
		if (number == null)
			return false;
		String digits = number.replaceAll("[ -]", "");
		if (digits.length() < 12 || !digits.matches("[0-9]+"))
			return false;
		int sum = 0;
		boolean doubleIt = false;
		for (int i = digits.length() - 1; i >= 0; i--) {
			int d = digits.charAt(i) - '0';
			if (doubleIt) {
				d *= 2;
				if (d > 9)
					d -= 9;
			}
			sum += d;
			doubleIt = !doubleIt;
		}
		return sum % 10 == 0;
	}
}
