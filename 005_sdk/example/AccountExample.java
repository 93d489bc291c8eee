import java.util.Map;

import se.braveto.identityserver.sdk.attribute.AccountAttributes;
import se.braveto.identityserver.sdk.attribute.scim.v2.multivalued.Email;

/**
 * What a plug-in author writes: build an account with emails, store it as a map, and read typed values back.
 * Run from the repository root, after the SDK is compiled:
 * java -cp 005_sdk/target/classes 005_sdk/example/AccountExample.java
 */
public class AccountExample
{
    public static void main(String[] args)
    {
        // The email given to of is marked primary; addEmail appends a second email, typed as work.
        AccountAttributes account = AccountAttributes.of("alice", "s3cret", "alice@example.com")
                .addEmail(Email.of("alice@work.example", true).withType(Email.TYPE_WORK))
                .withDisplayName("Alice")
                .withActive(true);

        // What a data source stores and hands back later
        Map<String, Object> stored = account.toMap();
        System.out.println("stored:        " + stored);

        // fromMap rebuilds the account, so every value below is read back through the typed
        // getters.
        AccountAttributes readBack = AccountAttributes.fromMap(stored);
        System.out.println("user name:     " + readBack.getUserName());
        // The first email is the one marked primary.
        System.out.println("primary email: " + readBack.getEmails().getPrimary().getSignificantValue());
        System.out.println("work email:    " + readBack.getEmails().getByType(Email.TYPE_WORK).getSignificantValue());
        System.out.println("all emails:    " + readBack.getEmails().getItems().stream()
                .map(Email::getSignificantValue).toList());
        // The flag is read back as a Boolean.
        System.out.println("active:        " + readBack.getOptionalValue(AccountAttributes.ACTIVE, Boolean.class));
        System.out.println("display name:  " + readBack.getDisplayName());
    }
}
