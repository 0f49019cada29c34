/*
 * Round-trip tests for PduComposer and PduParser: a SendReq with several headers and three parts,
 * hand-written network bytes for a notification, RetrieveConf and SendConf, and malformed input
 * that must parse to null rather than throw. Parsed results are compared field by field with what
 * went in.
 */
package com.galtevio.google.android.mms.pdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galtevio.google.android.mms.ContentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PduCodecTest {

    /**
     * Type and content id are taken as the platform default bytes of the strings; the data is used
     * as given.
     */
    private static PduPart part(String type, String contentId, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes());
        part.setContentId(contentId.getBytes());
        part.setData(data);
        return part;
    }

    @Test
    public void composedSendRequestParsesBackWithItsHeadersAndParts() throws Exception {
        SendReq request = new SendReq();
        request.setFrom(new EncodedStringValue("+15550001111"));
        request.addTo(new EncodedStringValue("+15550002222"));
        request.addTo(new EncodedStringValue("ann@example.com"));
        request.setSubject(new EncodedStringValue("Grüße"));
        request.setDate(1400000000L);
        request.setMessageClass("personal".getBytes());
        request.setPriority(129);
        request.setTransactionId("HELLO_MESSAGE_TAP_1".getBytes());
        PduBody body = new PduBody();
        PduPart smil = part(ContentType.APP_SMIL, "smil", "<smil/>".getBytes());
        smil.setContentLocation("smil.xml".getBytes());
        body.addPart(smil);
        byte[] image = new byte[300];
        Arrays.fill(image, (byte) 0xFF);
        // A negative-looking content id must come back unchanged.
        PduPart imagePart = part("image/jpeg", "-42", image);
        imagePart.setName("Image".getBytes());
        body.addPart(imagePart);
        PduPart text = part("text/plain", "7", "Hé".getBytes("utf-8"));
        // 106 is the IANA number for UTF-8, matching the bytes encoded just above.
        text.setCharset(106);
        text.setContentDisposition("attachment".getBytes());
        text.setFilename("text.txt".getBytes());
        body.addPart(text);
        request.setBody(body);

        // The composer gets a context here; later tests pass null, and there every part carries
        // its bytes directly.
        byte[] encoded = new PduComposer(RuntimeEnvironment.getApplication(), request).make();
        SendReq parsed = (SendReq) new PduParser(encoded).parse();

        assertEquals(128, parsed.getMessageType());
        assertEquals(0x12, parsed.getMmsVersion());
        assertEquals("+15550001111", parsed.getFrom().getString());
        assertEquals("+15550002222", parsed.getTo()[0].getString());
        assertEquals("ann@example.com", parsed.getTo()[1].getString());
        assertEquals("Grüße", parsed.getSubject().getString());
        assertEquals(1400000000L, parsed.getDate());
        assertEquals("personal", new String(parsed.getMessageClass()));
        assertEquals(129, parsed.getPriority());
        assertEquals("HELLO_MESSAGE_TAP_1", new String(parsed.getTransactionId()));
        PduBody parsedBody = parsed.getBody();
        assertEquals(3, parsedBody.getPartsNum());
        assertEquals("smil.xml", new String(parsedBody.getPart(0).getContentLocation()));
        assertEquals("smil", new String(parsedBody.getPart(0).getContentId()));
        assertEquals("image/jpeg", new String(parsedBody.getPart(1).getContentType()));
        assertEquals("Image", new String(parsedBody.getPart(1).getName()));
        assertArrayEquals(image, parsedBody.getPart(1).getData());
        PduPart parsedText = parsedBody.getPart(2);
        assertEquals(106, parsedText.getCharset());
        // The image part's content id comes back unchanged as "-42".
        assertEquals("-42", new String(parsedBody.getPart(1).getContentId()));
        assertEquals("attachment", new String(parsedText.getContentDisposition()));
        assertEquals("text.txt", new String(parsedText.getFilename()));
        assertEquals("Hé", new EncodedStringValue(parsedText.getData()).getString());
    }

    /**
     * An M-Notification.ind written byte by byte as the encapsulation lays it out, as an MMSC
     * would push it.
     */
    @Test
    public void notificationFromTheNetworkGivesItsSenderAndContentLocation() throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] { (byte) 0x8C, (byte) 0x82, (byte) 0x98 });
        pdu.write("T1\0".getBytes());
        pdu.write(new byte[] { (byte) 0x8D, (byte) 0x92, (byte) 0x89, 24, (byte) 0x80 });
        // The sender carries a "/TYPE=PLMN" suffix, which getFrom must not return.
        pdu.write("+15550003333/TYPE=PLMN\0".getBytes());
        // Message class personal, size 1024, expiry in 86400 s, an application header.
        pdu.write(new byte[] { (byte) 0x8A, (byte) 0x80, (byte) 0x8E, 2, 4, 0,
                (byte) 0x88, 5, (byte) 0x81, 3, 1, 0x51, (byte) 0x80 });
        pdu.write("X-Extra\0yes\0".getBytes());
        pdu.write((byte) 0x83);
        // The content location is the last field, so the parser has to get through every field
        // before it.
        pdu.write("http://127.0.0.1:8080/mms/1\0".getBytes());

        NotificationInd notification = (NotificationInd) new PduParser(pdu.toByteArray()).parse();

        assertEquals(0x82, notification.getMessageType());
        assertEquals("+15550003333", notification.getFrom().getString());
        assertEquals("http://127.0.0.1:8080/mms/1", new String(notification.getContentLocation()));
    }

    @Test
    public void retrieveConfAndSendConfParseBack() throws Exception {
        RetrieveConf message = new RetrieveConf();
        message.setFrom(new EncodedStringValue("+15550004444"));
        message.setMessageId("m1".getBytes());
        PduBody body = new PduBody();
        body.addPart(part("text/plain", "1", "hi".getBytes()));
        message.setBody(body);
        SendConf conf = new SendConf();
        conf.setTransactionId("T2".getBytes());
        conf.setResponseStatus(0xE3);

        // Each message is composed and parsed straight back, with no context needed.
        RetrieveConf parsed = (RetrieveConf) new PduParser(new PduComposer(null, message).make()).parse();
        SendConf parsedConf = (SendConf) new PduParser(new PduComposer(null, conf).make()).parse();

        assertEquals("+15550004444", parsed.getFrom().getString());
        assertEquals("m1", new String(parsed.getMessageId()));
        assertEquals("hi", new String(parsed.getBody().getPart(0).getData()));
        assertEquals(0xE3, parsedConf.getResponseStatus());
        assertEquals("T2", new String(parsedConf.getTransactionId()));
    }

    @Test
    public void malformedInputGivesNull() throws Exception {
        SendReq request = new SendReq();
        request.addTo(new EncodedStringValue("+15550002222"));
        PduBody body = new PduBody();
        body.addPart(part("text/plain", "1", "hello".getBytes()));
        request.setBody(body);
        byte[] encoded = new PduComposer(null, request).make();
        // The untouched bytes parse, so each null below comes from the damage alone.
        assertTrue(new PduParser(encoded).parse() instanceof SendReq);

        // Cutting the last 3 bytes leaves the body short.
        assertNull(new PduParser(Arrays.copyOf(encoded, encoded.length - 3)).parse());
        // Dropping the first 2 bytes removes the start of the headers.
        assertNull(new PduParser(Arrays.copyOfRange(encoded, 2, encoded.length)).parse());
        // The header ends right after a field byte that has no value.
        assertNull(new PduParser(new byte[] { (byte) 0x8C, (byte) 0x82, (byte) 0x8D, (byte) 0x92 }).parse());
        assertNull(new PduParser(new byte[0]).parse());
        // Empty and null input also give null rather than an exception.
        assertNull(new PduParser(null).parse());
    }
}
