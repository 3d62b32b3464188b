package app.contact.dialog;

/**
 * Sample names for the ContactListFragment template.
 */
public class SampleContacts {
    public static final String[] names = {
            "Alice Brown", "Bruno Costa", "Chen Wei", "Dana Levi", "Emeka Obi",
            "Fatima Khan", "Gustav Berg", "Hana Sato", "Ivan Petrov", "Julia Rossi"
    };
}
