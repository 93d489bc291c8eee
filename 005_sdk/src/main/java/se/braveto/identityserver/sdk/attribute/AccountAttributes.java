/*
 * Wraps a generic attribute set as a SCIM core User and gives typed read access and copy-on-change
 * updates. The constructor parses each single-valued field and eight of the multi-valued
 * collections once and keeps them in final fields. Addresses, certificates and linked accounts are
 * instead parsed again on every call. Each add, remove and with method returns a new instance
 * built from the changed attribute set and never changes the receiver. The device and
 * linked-account extensions also keep the extension URN in the schemas list; the add paths put it
 * there before the new list is set.
 */
package se.braveto.identityserver.sdk.attribute;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.optinmfa.OptInMfaAttributes;
import se.braveto.identityserver.sdk.attribute.scim.v2.Address;
import se.braveto.identityserver.sdk.attribute.scim.v2.ComplexAttribute;
import se.braveto.identityserver.sdk.attribute.scim.v2.ComplexAttributeValue;
import se.braveto.identityserver.sdk.attribute.scim.v2.Name;
import se.braveto.identityserver.sdk.attribute.scim.v2.ResourceAttributes;
import se.braveto.identityserver.sdk.attribute.scim.v2.extensions.Device;
import se.braveto.identityserver.sdk.attribute.scim.v2.extensions.LinkedAccount;
import se.braveto.identityserver.sdk.attribute.scim.v2.multivalued.Email;
import se.braveto.identityserver.sdk.attribute.scim.v2.multivalued.Entitlement;
import se.braveto.identityserver.sdk.attribute.scim.v2.multivalued.Group;
import se.braveto.identityserver.sdk.attribute.scim.v2.multivalued.InstantMessaging;
import se.braveto.identityserver.sdk.attribute.scim.v2.multivalued.MultiValuedAttributeValue;
import se.braveto.identityserver.sdk.attribute.scim.v2.multivalued.PhoneNumber;
import se.braveto.identityserver.sdk.attribute.scim.v2.multivalued.Photo;
import se.braveto.identityserver.sdk.attribute.scim.v2.multivalued.Role;
import se.braveto.identityserver.sdk.attribute.scim.v2.multivalued.X509Certificates;

/**
 * A specialized Attributes instance with accessors specific to common account related attributes.
 *
 * This class is partly derived from RFC 7643 - System for Cross-domain Identity Management: Core Schema
 */
public class AccountAttributes extends ResourceAttributes<AccountAttributes>
{
    /**
     * Used only by emailFrom, at FINER level.
     */
    private static final Logger _logger = Logger.getLogger(AccountAttributes.class.getName());
    public static final String USER_NAME = "userName";

    public static final String NAME = "name";

    public static final String DISPLAY_NAME = "displayName";

    public static final String NICK_NAME = "nickName";

    public static final String PROFILE_URL = "profileUrl";

    public static final String TITLE = "title";

    public static final String PREFERRED_LANGUAGE = "preferredLanguage";

    public static final String USER_TYPE = "userType";

    public static final String LOCALE = "locale";

    public static final String TIMEZONE = "timezone";

    public static final String PASSWORD = "password";

    public static final String EMAILS = "emails";

    public static final String PHONE_NUMBERS = "phoneNumbers";

    public static final String IMS = "ims";

    public static final String PHOTOS = "photos";

    public static final String ADDRESSES = "addresses";

    public static final String GROUPS = "groups";

    public static final String ENTITLEMENTS = "entitlements";

    public static final String ROLES = "roles";

    public static final String X509_CERTIFICATES = "x509Certificates";

    public static final String ACTIVE = "active";

    public static final String MFA_OPT_IN = "mfaOptIn";

    /**
     * Passed to the parent constructor as this resource's core schema URN.
     */
    public static final String CORE_USER_SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:User";

    public static final String RESOURCE_TYPE = "User";

    public static final String EXTENSION_BASE = "urn:se:braveto:scim:2.0";

    /**
     * Extension attribute names are full URNs, so this resolves to
     * "urn:se:braveto:scim:2.0:Devices" and the same string is used both as the attribute name and
     * as the entry in schemas.
     */
    public static final String DEVICES = EXTENSION_BASE + ":Devices";

    public static final String LINKED_ACCOUNTS = EXTENSION_BASE + ":LinkedAccounts";

    /**
     * Eleven names, the nine core collections plus the two extension URNs; Arrays.asList gives a
     * fixed-size list, so add or remove on it throws.
     */
    public static final List<String> MULTI_VALUED_ATTRIBUTES = Arrays.asList(
            EMAILS, PHONE_NUMBERS, IMS, PHOTOS, ADDRESSES, GROUPS, ENTITLEMENTS, ROLES, X509_CERTIFICATES,
            DEVICES, LINKED_ACCOUNTS);

    /**
     * Null when the source has no name attribute; set by createName, which throws if the value is
     * not an object.
     */
    @Nullable
    private final Name _name;
    /**
     * Never null: toMultiValued turns a missing or null attribute into an empty list with an empty
     * authority.
     */
    private final ComplexAttribute<Email> _email;
    private final ComplexAttribute<Entitlement> _entitlements;
    private final ComplexAttribute<InstantMessaging> _ims;
    private final ComplexAttribute<Photo> _photos;
    private final ComplexAttribute<Group> _groups;
    private final ComplexAttribute<Role> _roles;
    private final ComplexAttribute<Device> _devices;
    private final ComplexAttribute<PhoneNumber> _phoneNumbers;
    /**
     * Kept so removeSchema can rebuild the schemas attribute with withValue and keep its name and
     * authority.
     */
    private final Attribute _schemas;
    @Nullable private final String _externalId;
    @Nullable private final String _userName;
    @Nullable private final String _displayName;
    @Nullable private final String _nickName;
    @Nullable private final String _profileUrl;
    @Nullable private final String _userType;
    @Nullable private final String _title;
    @Nullable private final String _preferredLanguage;
    @Nullable private final String _locale;
    @Nullable private final String _timezone;
    @Nullable private final String _password;
    @Nullable private final Boolean _active;
    @Nullable private final OptInMfaAttributes _mfaOptIn;

    /**
     * Builds a plain Attributes from the map first, then parses it through the constructor, so a
     * malformed multi-valued or object attribute fails here.
     */
    public static AccountAttributes fromMap(Map<String, ?> map)
    {
        return of(Attributes.fromMap(map));
    }

    /**
     * The single email is stored with its primary flag set to true, so
     * getEmails().getPrimaryOrFirst() returns it.
     */
    public static AccountAttributes of(String userName, String password, String primaryEmail)
    {
        Attributes attributes = Attributes.of(USER_NAME, userName, PASSWORD, password);
        return new AccountAttributes(attributes).withEmails(Email.of(primaryEmail, true));
    }

    /**
     * Every field is read here, so any attribute with the wrong shape (for example emails holding
     * a string) throws at construction and not at the later getter call.
     */
    protected AccountAttributes(Attributes attributes)
    {
        // The parent must be built first because every later step reads through the inherited get.
        super(attributes, CORE_USER_SCHEMA);

        _name = attributes.contains(NAME) ? createName() : null;
        _externalId = getStringValue(get("externalId"));
        _userName = getStringValue(get(USER_NAME));
        _displayName = getStringValue(get(DISPLAY_NAME));
        _nickName = getStringValue(get(NICK_NAME));
        _profileUrl = getStringValue(get(PROFILE_URL));
        _userType = getStringValue(get(USER_TYPE));
        _title = getStringValue(get(TITLE));
        _preferredLanguage = getStringValue(get(PREFERRED_LANGUAGE));
        _locale = getStringValue(get(LOCALE));
        // The timezone string is checked with validateTimeZoneId, which returns null for a valid
        // zone ID and an error message otherwise.
        _timezone = getStringValue(get(TIMEZONE), AccountAttributes::validateTimeZoneId);
        _active = getBooleanValue(get(ACTIVE));
        _password = getStringValue(get(PASSWORD));
        _mfaOptIn = toOptInMfaAccountStoredStateAttributes();
        _email = toMultiValued(EMAILS, Email::of);
        _entitlements = toMultiValued(ENTITLEMENTS, Entitlement::of);
        _ims = toMultiValued(IMS, InstantMessaging::of);
        _photos = toMultiValued(PHOTOS, Photo::of);
        _groups = toMultiValued(GROUPS, Group::of);
        _roles = toMultiValued(ROLES, Role::of);
        _devices = toMultiValued(DEVICES, Device::of);
        _phoneNumbers = toMultiValued(PHONE_NUMBERS, PhoneNumber::of);

        // Schemas are required; the value goes through valueOrError with a missing-schemas message
        // instead of being left null.
        _schemas = AttributesNullUtils.valueOrError(get("schemas"), "Schemas attribute is missing");
    }

    @Nullable
    public static String emailFrom(@Nullable AccountAttributes account)
    {
        // A null account yields null rather than throwing, so callers can chain lookups.
        if (account == null)
        {
            _logger.finer("Account is null and so the email cannot be found");
            return null;
        }

        // Takes the primary email, or the first one when none is marked primary; an empty list
        // gives null, and the next map call passes that null through.
        @Nullable Email email = AttributesNullUtils.map(account, a -> a.getEmails().getPrimaryOrFirst());
        @Nullable String primaryEmail = AttributesNullUtils.map(email, Email::getSignificantValue);
        _logger.finer(String.format("Primary email for account %s = %s", account.getOptionalValue(ID), primaryEmail));

        return primaryEmail;
    }

    /**
     * Normalises one collection attribute: missing and explicit null both become an empty list, a
     * list keeps its original name and authority, and any other value type throws
     * AttributeValueException.
     */
    private <T extends ComplexAttributeValue<T>> ComplexAttribute<T> toMultiValued(
            String attributeName, Function<MapAttributeValue, T> factory)
    {
        @Nullable Attribute attribute = get(attributeName);
        // The empty result uses an empty authority string because there is no source attribute to
        // copy one from.
        if (attribute == null)
        {
            return ComplexAttribute.of(AttributeName.of(attributeName), ListAttributeValue.of(Collections.emptyList()),
                                       "", factory);
        }

        AttributeValue attributeValue = attribute.getAttributeValue();

        if (attributeValue instanceof NullAttributeValue)
        {
            return ComplexAttribute.of(AttributeName.of(attributeName), ListAttributeValue.of(Collections.emptyList()),
                                       "", factory);
        }

        if (attributeValue instanceof ListAttributeValue)
        {
            ListAttributeValue attributeValues = (ListAttributeValue) attributeValue;

            return ComplexAttribute.of(attribute.getName(), attributeValues, attribute.getAuthority(), factory);
        }

        // Reached for scalar or map values, for example emails set to a single string.
        throw new AttributeValueException(attributeName,
                String.format("Attribute %s is not multi-valued", attributeName));
    }

    /**
     * Read through getMandatoryValue with String.class on each call instead of returning a cached
     * field, so the mandatory check and type check run every time.
     */
    public String getUserName()
    {
        return getMandatoryValue(USER_NAME, String.class);
    }

    @Nullable
    public Name getName()
    {
        return _name;
    }

    /**
     * Called from the constructor only after contains(NAME) is true; the null branch still covers
     * get returning null.
     */
    @Nullable
    private Name createName()
    {
        @Nullable Attribute attribute = get(NAME);

        if (attribute == null)
        {
            return null;
        }

        AttributeValue attributeValue = attribute.getAttributeValue();
        if (attributeValue instanceof MapAttributeValue)
        {
            return Name.of((MapAttributeValue) attributeValue);
        }
        else
        {
            throw new AttributeValueException(NAME, NAME + " is not an Object");
        }
    }

    @Nullable
    public String getDisplayName()
    {
        return _displayName;
    }

    @Nullable
    public String getNickName()
    {
        return _nickName;
    }

    @Nullable
    public String getTitle()
    {
        return _title;
    }

    @Nullable
    public String getPreferredLanguage()
    {
        return _preferredLanguage;
    }

    @Nullable
    public String getUserType()
    {
        return _userType;
    }

    @Nullable
    public String getProfileUrl()
    {
        return _profileUrl;
    }

    @Nullable
    public String getLocale()
    {
        return _locale;
    }

    @Nullable
    public String getTimeZone()
    {
        return _timezone;
    }

    /**
     * A missing or null active attribute counts as inactive, so the result is false.
     */
    public boolean isActive()
    {
        return AttributesNullUtils.safeBoolean(_active, false);
    }

    @Nullable
    public OptInMfaAttributes getMfaOptIn()
    {
        return _mfaOptIn;
    }

    /**
     * Same shape rule as createName: absent gives null, an object is parsed, any other value type
     * throws.
     */
    @Nullable
    private OptInMfaAttributes toOptInMfaAccountStoredStateAttributes()
    {
        @Nullable Attribute attribute = get(MFA_OPT_IN);
        if (attribute == null)
        {
            return null;
        }

        AttributeValue attributeValue = attribute.getAttributeValue();
        if (attributeValue instanceof MapAttributeValue)
        {
            return OptInMfaAttributes.of((MapAttributeValue) attributeValue);
        }
        else
        {
            throw new AttributeValueException(MFA_OPT_IN, MFA_OPT_IN + " is not an Object");
        }
    }

    @Nullable
    public String getPassword()
    {
        return _password;
    }

    public ComplexAttribute<Email> getEmails()
    {
        return _email;
    }

    /**
     * Appends to the cached collection and replaces the emails attribute with the result.
     */
    public AccountAttributes addEmail(Email email)
    {
        return with(getEmails().add(email));
    }

    /**
     * If removing leaves the collection empty, the whole attribute is dropped instead of keeping
     * an empty list. For example, removing the only email removes the emails attribute altogether.
     */
    private AccountAttributes removeComplextAttribute(String name, Supplier<ComplexAttribute<?>> remover)
    {
        ComplexAttribute<?> newValue = remover.get();
        
        if (newValue.isEmpty()) 
        {
            return removeAttribute(name);
        } 
        else
        {
            return with(newValue);
        }
    }

    public AccountAttributes removeEmail(Email email)
    {
        return removeComplextAttribute(EMAILS, () -> getEmails().remove(email));
    }

    public ComplexAttribute<Entitlement> getEntitlements()
    {
        return _entitlements;
    }

    public AccountAttributes addEntitlement(Entitlement entitlement)
    {
        return with(getEntitlements().add(entitlement));
    }

    public AccountAttributes removeEntitlement(Entitlement entitlement)
    {
        return removeComplextAttribute(ENTITLEMENTS, () -> getEntitlements().remove(entitlement));
    }

    public ComplexAttribute<InstantMessaging> getIms()
    {
        return _ims;
    }

    public AccountAttributes addIms(InstantMessaging im)
    {
        return with(getIms().add(im));
    }

    public AccountAttributes removeIms(InstantMessaging im)
    {
        return removeComplextAttribute(IMS, () -> getIms().remove(im));
    }

    public ComplexAttribute<Photo> getPhotos()
    {
        return _photos;
    }

    public AccountAttributes addPhoto(Photo photo)
    {
        return with(getPhotos().add(photo));
    }

    public AccountAttributes removePhoto(Photo photo)
    {
        return removeComplextAttribute(PHOTOS, () -> getPhotos().remove(photo));
    }

    public ComplexAttribute<PhoneNumber> getPhoneNumbers()
    {
        return _phoneNumbers;
    }

    public AccountAttributes addPhoneNumber(PhoneNumber phoneNumber)
    {
        return with(getPhoneNumbers().add(phoneNumber));
    }

    public AccountAttributes removePhoneNumber(PhoneNumber phoneNumber)
    {
        return removeComplextAttribute(PHONE_NUMBERS, () -> getPhoneNumbers().remove(phoneNumber));
    }

    public ComplexAttribute<Group> getGroups()
    {
        return _groups;
    }

    public AccountAttributes addGroup(Group group)
    {
        return with(getGroups().add(group));
    }

    public AccountAttributes removeGroup(Group group)
    {
        return removeComplextAttribute(GROUPS, () -> getGroups().remove(group));
    }

    public ComplexAttribute<Role> getRoles()
    {
        return _roles;
    }

    public AccountAttributes addRole(Role role)
    {
        return with(getRoles().add(role));
    }

    public AccountAttributes removeRole(Role role)
    {
        return removeComplextAttribute(ROLES, () -> getRoles().remove(role));
    }

    /**
     * Parsed again from the attribute set on each call, so a wrongly shaped addresses value only
     * throws here and not in the constructor.
     */
    public ComplexAttribute<Address> getAddresses()
    {
        return toMultiValued(ADDRESSES, Address::of);
    }

    public AccountAttributes addAddress(Address address)
    {
        return with(getAddresses().add(address));
    }

    public AccountAttributes removeAddress(Address address)
    {
        return removeComplextAttribute(ADDRESSES, () -> getAddresses().remove(address));
    }

    /**
     * Parsed again on each call, like getAddresses.
     */
    public ComplexAttribute<X509Certificates> getX509certificates()
    {
        return toMultiValued(X509_CERTIFICATES, X509Certificates::of);
    }

    public AccountAttributes addX509Certificates(X509Certificates x509Certificates)
    {
        return with(getX509certificates().add(x509Certificates));
    }

    public AccountAttributes removeX509Certificates(X509Certificates x509Certificates)
    {
        return removeComplextAttribute(X509_CERTIFICATES, () -> getX509certificates().remove(x509Certificates));
    }

    public ComplexAttribute<Device> getDevices()
    {
        return _devices;
    }

    /**
     * addSchema runs before the new instance is built, so the result's schemas list already holds
     * the Devices URN when the device list is set.
     */
    public AccountAttributes addDevice(Device device)
    {
        ComplexAttribute<Device> newList = getDevices().add(device);
        return new AccountAttributes(addSchema(DEVICES))
                .with(newList);
    }

    /**
     * Every device whose id equals the given device's id is swapped for it, and Objects.equals
     * makes two null ids count as equal. For example, devices with ids a, b, a and a replacement
     * with id a give new, b, new. If no id matches, the list keeps the same devices, but it is
     * still written back through withDevices.
     */
    public AccountAttributes replaceDevice(Device device)
    {
        Device[] updatedDevices = getDevices().toList().stream()
                .map(d -> Objects.equals(d.getId(), device.getId()) ? device : d)
                .toArray(Device[]::new);

        return withDevices(updatedDevices);
    }

    /**
     * When the last device is removed, both the Devices schema entry and the attribute are
     * dropped. Otherwise the shorter list replaces the old one and the schemas entry stays.
     */
    public AccountAttributes removeDevice(Device device)
    {
        ComplexAttribute<Device> newList = _devices.remove(device);
        if (newList.isEmpty())
        {
            return removeSchema(DEVICES).removeAttribute(DEVICES);
        }

        return new AccountAttributes(with(newList));
    }

    /**
     * Removes only the first matching entry from a copy of the schemas list. When the schema is
     * not present, the same instance is returned unchanged.
     */
    private AccountAttributes removeSchema(String schema)
    {
        List<String> schemas = new ArrayList<>(getSchemas());
        boolean removed = schemas.remove(schema);
        if (removed)
        {
            return with(_schemas.withValue(ListAttributeValue.of(schemas)));
        }
        else
        {
            return this;
        }
    }

    public ComplexAttribute<LinkedAccount> getLinkedAccounts()
    {
        return toMultiValued(LINKED_ACCOUNTS, LinkedAccount::of);
    }

    /**
     * Like addDevice, this adds the LinkedAccounts schema before setting the list.
     */
    public AccountAttributes addLinkedAccount(LinkedAccount linkedAccount)
    {
        Attribute newList = getLinkedAccounts().add(linkedAccount);
        return new AccountAttributes(addSchema(LINKED_ACCOUNTS))
                .with(newList);
    }

    /**
     * Unlike removeDevice, an emptied list is kept as an empty attribute and the schemas list is
     * left as it is.
     */
    public AccountAttributes removeLinkedAccounts(LinkedAccount linkedAccount)
    {

        Attribute newList = toMultiValued(LINKED_ACCOUNTS, LinkedAccount::of).remove(linkedAccount);
        return new AccountAttributes(with(newList));
    }

    /**
     * Forwards to the parent and keeps the AccountAttributes return type public, so the add,
     * remove and with chains stay typed.
     */
    @Override
    public AccountAttributes with(Attribute attribute)
    {
        return super.with(attribute);
    }

    /**
     * Constructs a new instance of {@link AccountAttributes} containing the provided attributes in no particular order.
     */
    public static AccountAttributes of(Attribute... attributes)
    {
        return new AccountAttributes(Attributes.of(attributes));
    }

    /**
     * Constructs a new instance of {@link AccountAttributes} containing the provided attributes in no particular order.
     */
    public static AccountAttributes of(Iterable<Attribute> attributes)
    {
        // An instance that is already AccountAttributes is returned as is instead of being parsed
        // again.
        if (attributes instanceof AccountAttributes)
        {
            return (AccountAttributes)attributes;
        }
        else
        {
            return new AccountAttributes(Attributes.of(attributes));
        }
    }

    /**
     * Returns the receiver when the new attribute set equals the current one, so a change with no
     * effect keeps the same instance.
     */
    @Override
    protected AccountAttributes from(Attributes attributes)
    {
        if (equals(attributes))
        {
            return this;
        }
        else
        {
            return of(attributes);
        }
    }

    /**
     * Replaces the whole collection with exactly the given values in argument order; calling it
     * with no values stores an empty list and does not remove the attribute.
     */
    private AccountAttributes withComplex(String name, MultiValuedAttributeValue... attributes)
    {
        return with(Attribute.of(name, ListAttributeValue.of(Stream.of(attributes).collect(Collectors.toList()))));
    }

    /**
     * The raw Comparable parameter takes Strings and boxed Booleans; withActive passes its boolean
     * autoboxed.
     */
    private AccountAttributes withSingleValue(String name, Comparable value)
    {
        return with(Attribute.of(name, value));
    }

    /**
     * Only id and userName are supplied; no other attribute is set here.
     */
    public static AccountAttributes of(String id, String userName)
    {
        return new AccountAttributes(Attributes.of(Attribute.of("id", id), Attribute.of(USER_NAME, userName)));
    }

    public AccountAttributes withAddresses(Address... addresses)
    {
        return withComplex(ADDRESSES, addresses);
    }

    public AccountAttributes withEmails(Email... emails)
    {
        return withComplex(EMAILS, emails);
    }

    public AccountAttributes withEntitlements(Entitlement... entitlements)
    {
        return withComplex(ENTITLEMENTS, entitlements);
    }

    public AccountAttributes withGroups(Group... groups)
    {
        return withComplex(GROUPS, groups);
    }

    public AccountAttributes withIms(InstantMessaging... ims)
    {
        return withComplex(IMS, ims);
    }

    public AccountAttributes withPhoneNumbers(PhoneNumber... phoneNumbers)
    {
        return withComplex(PHONE_NUMBERS, phoneNumbers);
    }

    public AccountAttributes withPhotos(Photo... photos)
    {
        return withComplex(PHOTOS, photos);
    }

    public AccountAttributes withRoles(Role... roles)
    {
        return withComplex(ROLES, roles);
    }

    /**
     * Takes a single certificates value and stores it as a one-element list.
     */
    public AccountAttributes withX509Certificates(X509Certificates certificates)
    {
        return withComplex(X509_CERTIFICATES, certificates);
    }

    public AccountAttributes withName(Name name)
    {
        return with(Attribute.of(NAME, name));
    }

    public AccountAttributes withDisplayName(String displayName)
    {
        return withSingleValue(DISPLAY_NAME, displayName);
    }

    public AccountAttributes withNickName(String nickName)
    {
        return withSingleValue(NICK_NAME, nickName);
    }

    public AccountAttributes withTitle(String title)
    {
        return withSingleValue(TITLE, title);
    }

    public AccountAttributes withUserType(String userType)
    {
        return withSingleValue(USER_TYPE, userType);
    }

    public AccountAttributes withProfileUrl(String profileUrl)
    {
        return withSingleValue(PROFILE_URL, profileUrl);
    }

    public AccountAttributes withPreferredLanguage(String preferredLanguage)
    {
        return withSingleValue(PREFERRED_LANGUAGE, preferredLanguage);
    }

    public AccountAttributes withLocale(String locale)
    {
        return withSingleValue(LOCALE, locale);
    }

    /**
     * The value is not checked here; the check happens when the constructor of the returned
     * instance runs validateTimeZoneId.
     */
    public AccountAttributes withTimeZone(String timezone)
    {
        return withSingleValue(TIMEZONE, timezone);
    }

    public AccountAttributes withPassword(String password)
    {
        return withSingleValue(PASSWORD, password);
    }

    public AccountAttributes withActive(boolean active)
    {
        return withSingleValue(ACTIVE, active);
    }

   /**
    * Replaces the whole device list and ensures the Devices schema; replaceDevice also goes
    * through here.
    */
   public AccountAttributes withDevices(Device... devices)
    {
        return new AccountAttributes(addSchema(DEVICES))
                .with(ComplexAttribute.of(DEVICES, Stream.of(devices).collect(Collectors.toList())));
    }

   public AccountAttributes withLinkedAccounts(LinkedAccount... linkedAccounts)
    {
        return new AccountAttributes(addSchema(LINKED_ACCOUNTS))
                .with(ComplexAttribute.of(LINKED_ACCOUNTS, Stream.of(linkedAccounts).collect(Collectors.toList())));
    }

    /**
     * Passing null removes the attribute, so getMfaOptIn on the result returns null.
     */
    public AccountAttributes withOptInMfa(@Nullable OptInMfaAttributes optInMfa)
    {
        if (optInMfa == null)
        {
            return removeAttribute(MFA_OPT_IN);
        }

        return with(Attribute.of(MFA_OPT_IN, optInMfa));
    }

    /**
     * Returns null when ZoneId.of accepts the ID, for example "Europe/Stockholm" or "UTC".
     * Otherwise it returns the DateTimeException message, and a fixed text when that message is
     * null.
     */
    @Nullable
    private static String validateTimeZoneId(String timezone)
    {
        try
        {
            ZoneId.of(timezone);

            return null;
        }
        catch (DateTimeException e)
        {
            return AttributesNullUtils.valueElse(e.getMessage(), "invalid time zone identifier");
        }
    }
}
