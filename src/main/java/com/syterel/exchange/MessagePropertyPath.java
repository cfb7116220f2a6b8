package com.syterel.exchange;

import java.util.ArrayList;
import java.util.List;

/*
 * Contains properties of the Message class that is defined in the EWS schema.
 */
public class MessagePropertyPath extends ItemPropertyPath {
	/**
	 * Represents property path for the date Time Received property.
	 */
	public static final UnindexedPropertyPath RECEIVED_TIME = new UnindexedPropertyPath("item:DateTimeReceived");

	/**
	 * Represents the property path for the In Reply To property.
	 */
	public static final UnindexedPropertyPath IN_REPLY_TO = new UnindexedPropertyPath("item:InReplyTo");

	/**
	 * Represents the property path for the Is Submitted property.
	 */
	public static final UnindexedPropertyPath IS_SUBMITTED = new UnindexedPropertyPath("item:IsSubmitted");

	/**
	 * Represents the property path for the Is Draft property.
	 */
	public static final UnindexedPropertyPath IS_DRAFT = new UnindexedPropertyPath("item:IsDraft");

	/**
	 * Represents the property path for the Is From Me property.
	 */
	public static final UnindexedPropertyPath IS_FROM_ME = new UnindexedPropertyPath("item:IsFromMe");

	/**
	 * Represents the property path for the Is Resend property.
	 */
	public static final UnindexedPropertyPath IS_RESEND = new UnindexedPropertyPath("item:IsResend");

	/**
	 * Represents the property path for the Is Unmodified property.
	 */
	public static final UnindexedPropertyPath IS_UNMODIFIED = new UnindexedPropertyPath("item:IsUnmodified");

	/**
	 * Represents the property path for the Internet Message Headers property.
	 */
	public static final UnindexedPropertyPath INTERNET_MESSAGE_HEADERS = new UnindexedPropertyPath("item:InternetMessageHeaders");

	/**
	 * Represents the property path for the Sent Time property.
	 */
	public static final UnindexedPropertyPath SENT_TIME = new UnindexedPropertyPath("item:DateTimeSent");

	/**
	 * Represents the property path for the Response Items property.
	 */
	public static final UnindexedPropertyPath RESPONSE_ITEMS = new UnindexedPropertyPath("item:ResponseObjects");

	/**
	 * Represents the property path for the Display Cc property.
	 */
	public static final UnindexedPropertyPath DISPLAY_CC = new UnindexedPropertyPath("item:DisplayCc");

	/**
	 * Represents the property path for the Display To property.
	 */
	public static final UnindexedPropertyPath DISPLAY_TO = new UnindexedPropertyPath("item:DisplayTo");

	/**
	 * Represents the property path for the Sender property.
	 */
	public static final UnindexedPropertyPath SENDER = new UnindexedPropertyPath("message:Sender");

	/**
	 * Represents the property path for the To Recipients property.
	 */
	public static final UnindexedPropertyPath TO_RECIPIENTS = new UnindexedPropertyPath("message:ToRecipients");

	/**
	 * Represents the property path for the Cc Recipients property.
	 */
	public static final UnindexedPropertyPath CC_RECIPIENTS = new UnindexedPropertyPath("message:CcRecipients");

	/**
	 * Represents the property path for the Bcc Recipients property.
	 */
	public static final UnindexedPropertyPath BCC_RECIPIENTS = new UnindexedPropertyPath("message:BccRecipients");

	/**
	 * Represents the property path for the Is Read Receipt Requested property.
	 */
	public static final UnindexedPropertyPath IS_READ_RECEIPT_REQUESTED = new UnindexedPropertyPath("message:IsReadReceiptRequested");

	/**
	 * Represents the property path for the Is Delivery Receipt Requested property.
	 */
	public static final UnindexedPropertyPath IS_DELIVERY_RECEIPT_REQUESTED = new UnindexedPropertyPath("message:IsDeliveryReceiptRequested");

	/**
	 * Represents the property path for the Conversation Index property.
	 */
	public static final UnindexedPropertyPath CONVERSATION_INDEX = new UnindexedPropertyPath("message:ConversationIndex");

	/**
	 * Represents the property path for the Conversation Topic property.
	 */
	public static final UnindexedPropertyPath CONVERSATION_TOPIC = new UnindexedPropertyPath("message:ConversationTopic");

	/**
	 * Represents the property path for the From property.
	 */
	public static final UnindexedPropertyPath FROM = new UnindexedPropertyPath("message:From");

	/**
	 * Represents the property path for the Internet Message Id property.
	 */
	public static final UnindexedPropertyPath INTERNET_MESSAGE_ID = new UnindexedPropertyPath("message:InternetMessageId");

	/**
	 * Represents the property path for the Is Read property.
	 */
	public static final UnindexedPropertyPath IS_READ = new UnindexedPropertyPath("message:IsRead");

	/**
	 * Represents the property path for the Is Response Requested property.
	 */
	public static final UnindexedPropertyPath IS_RESPONSE_REQUESTED = new UnindexedPropertyPath("message:IsResponseRequested");

	/**
	 * Represents the property path for the References property.
	 */
	public static final UnindexedPropertyPath REFERENCES = new UnindexedPropertyPath("message:References");

	/**
	 * Represents the property path for the Reply To property.
	 */
	public static final UnindexedPropertyPath REPLY_TO = new UnindexedPropertyPath("message:ReplyTo");

	/**
	 * Represents the property path for the Received By property.
	 */
	public static final UnindexedPropertyPath RECEIVED_BY = new UnindexedPropertyPath("message:ReceivedBy");

	/**
	 * Represents the property path for the Received Representing property.
	 */
	public static final UnindexedPropertyPath RECEIVED_REPRESENTING = new UnindexedPropertyPath("message:ReceivedRepresenting");

	/**
	 * Represents the property path for the Last Verb Executed property.
	 */
	public static final PropertyTag LAST_VERB_EXECUTED = MapiPropertyTag.PR_LAST_VERB_EXECUTED;

	/**
	 * Represents the property path for the In Reply To Id property.
	 */
	public static final PropertyTag IN_REPLY_TO_ID = MapiPropertyTag.PR_IN_REPLY_TO_ID;

	/**
	 * Represents the property path for the Flag Status property.
	 */
	public static final PropertyTag FLAG_STATUS = MapiPropertyTag.PR_FLAG_STATUS;

	/**
	 * Represents the property path for the Flag Icon property.
	 */
	public static final PropertyTag FLAG_ICON = MapiPropertyTag.PR_FLAG_ICON;

	/**
	 * Represents the property path for the Flag Complete Time property.
	 */
	public static final PropertyTag FLAG_COMPLETE_TIME = MapiPropertyTag.PR_FLAG_COMPLETE;

	/**
	 * Represents the property path for the Flag Request property.
	 */
	public static final PropertyId FLAG_REQUEST = new PropertyId(34096, StandardPropertySet.COMMON, MapiPropertyType.STRING);

	/**
	 * Represents the property path for the Hide Attachments property.
	 */
	public static final PropertyId HIDE_ATTACHMENTS = new PropertyId(34068, StandardPropertySet.COMMON, MapiPropertyType.BOOLEAN);

	/**
	 * Represents the property path for the Voting Options property.
	 */
	public static final PropertyId VOTING_OPTIONS = new PropertyId(34080, StandardPropertySet.COMMON, MapiPropertyType.BINARY);

	/**
	 * Represents the property path for the Voting Response property.
	 */
	public static final PropertyId VOTING_RESPONSE = new PropertyId(34084, StandardPropertySet.COMMON, MapiPropertyType.STRING);

	/**
	 * Represents the property path for the Deferred Delivery Time property.
	 */
	public static final PropertyTag DEFERRED_DELIVERY_TIME = MapiPropertyTag.PR_DEFERRED_DELIVERY_TIME;
	
	/**
	 * Represents the property path for the Deferred Send Time property.
	 */
	public static final PropertyTag DEFERRED_SEND_TIME = MapiPropertyTag.PR_DEFERRED_SEND_TIME;
	
	/**
	 * Represents the property path for the Start Date property.
	 */
	public static final PropertyId START_DATE = new PropertyId(33028, StandardPropertySet.TASK, MapiPropertyType.SYSTEM_TIME);
	
	/**
	 * Represents the property path for the Due Date property.
	 */
	public static final PropertyId DUE_DATE = new PropertyId(33029, StandardPropertySet.TASK, MapiPropertyType.SYSTEM_TIME);
	
	/**
	 * Represents the property path for the Message Flags property.
	 */
	public static final PropertyTag MESSAGE_FLAGS = MapiPropertyTag.PR_MESSAGE_FLAGS;
	
	/**
	 * Represents the property path for the Body Rtf property.
	 */
	public static final PropertyTag BODY_RTF = MapiPropertyTag.PR_RTF_COMPRESSED;

	/**
	 * The constructor is package-private, so code outside this package cannot create instances;
	 * the paths are meant to be used through the static fields and getAllPropertyPaths.
	 */
	MessagePropertyPath() {
		
	}

	/**
     * Returns list of all available message property paths.
     * 
     * @return List of all available message property paths
     */
	public static List<PropertyPath> getAllPropertyPaths() {
		// Every call builds a new ArrayList, so a caller can add to or remove from the returned
		// list without changing what later calls return.
		List<PropertyPath> list = new ArrayList<PropertyPath>();

		// The item-level paths go first, in the order ItemPropertyPath returns them, so the
		// message-specific paths always follow them in the result.
		for (int i = 0; i < ItemPropertyPath.getAllPropertyPaths().size(); i++) {
			list.add(ItemPropertyPath.getAllPropertyPaths().get(i));
		}

		// These four fields are not declared in this class and are added by their simple names. If
		// the base list already holds any of them, the ArrayList keeps both copies.
		list.add(MIME_CONTENT);
		list.add(REMINDER_DUE_BY);
		list.add(REMINDER_IS_SET);
		list.add(REMINDER_MINUTES_BEFORE_START);

		// These paths use the "item:" prefix but are added here instead of coming from the base
		// list. The list order follows the order of the add calls below.
		list.add(RECEIVED_TIME);
		list.add(IN_REPLY_TO);
		list.add(IS_SUBMITTED);
		list.add(IS_DRAFT);
		list.add(IS_FROM_ME);
		list.add(IS_RESEND);
		list.add(IS_UNMODIFIED);
		list.add(INTERNET_MESSAGE_HEADERS);
		list.add(SENT_TIME);
		list.add(RESPONSE_ITEMS);
		list.add(DISPLAY_CC);
		list.add(DISPLAY_TO);

		// These are the "message:" schema paths, except RECEIVED_BY and RECEIVED_REPRESENTING,
		// which are added further down. Moving them here would change their index in the result.
		list.add(SENDER);
		list.add(TO_RECIPIENTS);
		list.add(CC_RECIPIENTS);
		list.add(BCC_RECIPIENTS);
		list.add(IS_READ_RECEIPT_REQUESTED);
		list.add(IS_DELIVERY_RECEIPT_REQUESTED);
		list.add(CONVERSATION_INDEX);
		list.add(CONVERSATION_TOPIC);
		list.add(FROM);
		list.add(INTERNET_MESSAGE_ID);
		list.add(IS_READ);
		list.add(IS_RESPONSE_REQUESTED);
		list.add(REFERENCES);
		list.add(REPLY_TO);

		// From here on the entries are PropertyTag and PropertyId values rather than
		// UnindexedPropertyPath. The list is typed as List<PropertyPath>, so each of these types
		// must be a PropertyPath for the calls to compile.
		list.add(LAST_VERB_EXECUTED);
		list.add(IN_REPLY_TO_ID);
		list.add(FLAG_STATUS);
		list.add(FLAG_ICON);
		list.add(FLAG_COMPLETE_TIME);

		// Each of these PropertyId values is built from a numeric id, a property set and a MAPI
		// type. The four here use StandardPropertySet.COMMON.
		list.add(FLAG_REQUEST);
		list.add(HIDE_ATTACHMENTS);
		list.add(VOTING_OPTIONS);
		list.add(VOTING_RESPONSE);

		// START_DATE and DUE_DATE in this group are PropertyId values in StandardPropertySet.TASK
		// with type SYSTEM_TIME, even though this list describes messages.
		list.add(DEFERRED_DELIVERY_TIME);
		list.add(DEFERRED_SEND_TIME);
		list.add(START_DATE);
		list.add(DUE_DATE);
		list.add(MESSAGE_FLAGS);
		// These two "message:" paths come after the MAPI entries, so their position differs from
		// the order of the field declarations.
		list.add(RECEIVED_BY);
		list.add(RECEIVED_REPRESENTING);

		// BODY_RTF is always the last entry. Code that picks it out of the result by its index
		// depends on it staying last.
		list.add(BODY_RTF);

		// The result is never empty and never null, because the message-specific entries are added
		// after whatever the base list holds.
		return list;
	}
}
