/*
 * Mails go out through javax.mail, with settings read fresh from the SharedPreferences every time.
 * sendMail builds a Session from _setProperties with this object as authenticator, adds the
 * addresses, a text part and an optional file part, and hands the message to send, which checks
 * the enabled flag before Transport.send. Amenity requests arrive on a HandlerThread created
 * lazily by getHandler, and sendAmenitiesMail maps each one to a receiver setting. stopLooper ends
 * that thread, and the next getHandler call starts a new one. checkSMTPConnection uses the same
 * properties to test the server without sending.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.menu.amenities.AmenitiesClass;
import com.ixberio.roomdisplay.v4.library.menu.amenities.AmenitiesMailInfo;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mails through the SMTP server of the settings (config_v5_smtp_*), and is the
 * authenticator of its own sessions. Amenity requests reach it as messages on the handler of
 * getHandler(), which runs on a thread of its own, started on first use.
 */
public class SmtpTransport extends Authenticator {
    private static final String TAG = "SmtpTransport";

    private Context _context;
    private SharedPreferences _prefs;

    /**
     * Both are created together in getHandler and cleared together in stopLooper, each time under
     * the instance lock.
     */
    private HandlerThread _thread;
    private Handler _handler;

    /**
     * Content of the mail being built.
     */
    protected Multipart _multipart;

    /**
     * Set by a subclass while it sends one of its notification mails.
     */
    protected boolean _notificationMail = false;

    public SmtpTransport(Context context, SharedPreferences prefs) {
        _context = context;
        _prefs = prefs;
    }

    /**
     * Session properties from the settings. They are read on every call, so a mail always goes
     * out with the settings of the moment.
     */
    protected Properties _setProperties() {
        Properties props = new Properties();

        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", getSetting(R.string.config_v5_smtp_host));

        // With no port set, javax.mail uses its default one.
        String port = getSetting(R.string.config_v5_smtp_port);
        if (port.length() > 0) {
            props.put("mail.smtp.port", port);
        }

        // The flag decides whether the session asks getPasswordAuthentication for credentials;
        // "false" means it connects without them.
        props.put("mail.smtp.auth", String.valueOf(getFlag(R.string.config_v5_smtp_auth_enabled)));

        // STARTTLS upgrades a plain connection after it opens, while ssl.enable uses TLS from the
        // start; each is set only when its flag is on.
        if (getFlag(R.string.config_v5_smtp_tls_enabled)) {
            props.put("mail.smtp.starttls.enable", "true");
        }

        if (getFlag(R.string.config_v5_smtp_ssl_enabled)) {
            props.put("mail.smtp.ssl.enable", "true");
        }

        return props;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // The credentials are read when the session asks for them, so a changed password is used
        // on the next connect.
        return new PasswordAuthentication(getSetting(R.string.config_v5_smtp_username), getSetting(R.string.config_v5_smtp_password));
    }

    protected Address getFromAddress() throws MessagingException {
        // An address that does not parse throws AddressException, a MessagingException, to the
        // caller.
        return new InternetAddress(getSetting(R.string.config_v5_smtp_from));
    }

    /**
     * Sends the message at once, on the calling thread. Nothing goes out while SMTP is off in the
     * settings.
     */
    protected void send(MimeMessage message) throws MessagingException {
        if (!getFlag(R.string.config_v5_smtp_enabled)) {
            // This throws rather than returning quietly, so callers log a switched-off transport
            // like any other failure.
            throw new MessagingException("SMTP is not enabled");
        }

        // Transport.send connects with the properties and authenticator of the message's session,
        // sends, and closes the connection itself.
        Transport.send(message);
        Log.d(TAG, (_notificationMail ? "Notification mail" : "Mail") + " sent to " + Arrays.toString(message.getAllRecipients()));
    }

    /**
     * Builds a text mail, with the file attached if one is given, and sends it to the receivers
     * (a comma separated list).
     */
    void sendMail(String receivers, String subject, String text, File attachment) throws MessagingException {
        // Session.getInstance returns a new session on each call, so settings changed since the
        // last mail take effect.
        Session session = Session.getInstance(_setProperties(), this);
        MimeMessage mimeMsg = new MimeMessage(session);

        mimeMsg.setFrom(getFromAddress());
        mimeMsg.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(receivers));
        mimeMsg.setSubject(subject);
        mimeMsg.setSentDate(new Date());

        MimeBodyPart bodyPart = new MimeBodyPart();
        bodyPart.setText(text);

        // The multipart is replaced on every mail, so it always holds the parts of the latest
        // message.
        _multipart = new MimeMultipart();
        _multipart.addBodyPart(bodyPart);

        if (attachment != null) {
            MimeBodyPart filePart = new MimeBodyPart();
            // FileDataSource reads the file when the message is written out in send, so the file
            // must still exist until send returns.
            filePart.setDataHandler(new DataHandler(new FileDataSource(attachment)));
            filePart.setFileName(attachment.getName());
            _multipart.addBodyPart(filePart);
        }

        mimeMsg.setContent(_multipart);

        send(mimeMsg);
    }

    /**
     * Handler for the amenities popup: each message carrying an {@link AmenitiesMailInfo} is
     * mailed to the equipment or the service receiver. The thread starts on the first call.
     */
    public synchronized Handler getHandler() {
        // The check and the creation run under the lock, so concurrent callers get one thread and
        // one handler.
        if (_handler == null) {
            _thread = new HandlerThread(TAG);
            _thread.start();

            _handler = new Handler(_thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // handleMessage runs on the HandlerThread, so the network work stays off the
                    // caller's thread; messages without an AmenitiesMailInfo are dropped.
                    if (msg.obj instanceof AmenitiesMailInfo) {
                        sendAmenitiesMail((AmenitiesMailInfo) msg.obj);
                    }
                }
            };
        }

        return _handler;
    }

    public synchronized void stopLooper() {
        if (_thread != null) {
            // quitSafely still handles messages that are already due and drops delayed ones.
            // Clearing the fields makes the next getHandler start a fresh thread.
            _thread.quitSafely();
            _thread = null;
            _handler = null;
        }
    }

    /**
     * Connects to the server of the settings and closes again.
     * @return true if the connection could be made
     */
    public boolean checkSMTPConnection() {
        try {
            Session session = Session.getInstance(_setProperties(), this);
            Transport transport = session.getTransport("smtp");
            transport.connect();
            transport.close();

            return true;
        } catch (Exception e) {
            Log.e(TAG, "checkSMTPConnection", e);
        }

        return false;
    }

    private void sendAmenitiesMail(AmenitiesMailInfo info) {
        // Same test as AmenitiesMailInfo uses for the subject and body: anything but equipment
        // goes to the service receiver.
        boolean equipment = (info.getMailInfo() != null) && (info.getMailInfo().getType() == AmenitiesClass.EQUIPMENT);
        String receiver = getSetting(equipment ? R.string.config_v5_amenities_smtp_equipment_receiver : R.string.config_v5_amenities_smtp_service_receiver);

        try {
            sendMail(receiver, info.getSubject(), info.getMail(), null);
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the handler thread keeps serving later
            // requests.
            InformationHandler.logException(null, TAG, "sendAmenitiesMail", e);
        }
    }

    private String getSetting(int key) {
        return PreferenceWrapper.getString(_prefs, _context.getString(key), "");
    }

    private boolean getFlag(int key) {
        return PreferenceWrapper.getBoolean(_prefs, _context.getString(key), false);
    }
}
