/*
 * Builds a plain-text email and sends it through the SmtpTransport base class, which supplies the
 * mail properties, the sender address and the actual send. The session is created with this object
 * as its authenticator. Only the first entry of the recipient array is used.
 */
package com.ixberio.roomdisplay.v6.library.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.utils.SmtpTransport;

import java.util.Date;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailNotificationController extends SmtpTransport
{

  public MailNotificationController(Context context, SharedPreferences prefs)
  {
    super(context, prefs);
  }

  public void sendNotificationViaMail(String[] recepientEmails, String subject, String message, boolean addAttachment)
  {
    try
    {
      // Session.getInstance takes a javax.mail.Authenticator as its second argument, so passing
      // this relies on SmtpTransport being one.
      Session session = Session.getInstance(_setProperties(), this);
      MimeMessage mimeMsg = new MimeMessage(session);

      mimeMsg.setFrom(getFromAddress());

      mimeMsg.setSubject(subject);

      mimeMsg.setSentDate(new Date());

      BodyPart bodyPart = new MimeBodyPart();
      bodyPart.setText(message);

      // _multipart is a base-class field and is replaced on each call, so every mail starts with
      // only the text part.
      _multipart = new MimeMultipart();
      _multipart.addBodyPart(bodyPart);

      mimeMsg.setContent(_multipart);

      String newAddress = recepientEmails[0].replaceAll("\\s+", "");
      InternetAddress[] address = new InternetAddress[newAddress.length()];
      address[0] = new InternetAddress(newAddress);
      mimeMsg.addRecipient(Message.RecipientType.TO, address[0]);

      // _notificationMail carries addAttachment into send for this one call and is set back to
      // false after send returns.
      _notificationMail = addAttachment;
      send(mimeMsg);
      _notificationMail = false;

    }
    catch (MessagingException me)
    {
      // Send errors are only printed, so the caller gets no signal that the mail failed.
      me.printStackTrace();
    }

  }

}
