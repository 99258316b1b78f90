/*
 * Publishes a captcha challenge as a Blob so that a page can download it as a JPEG image. The
 * constructor fixes two values: a display name of the form "captcha.<fieldId>.jpg", and a captcha
 * id of the form "<sessionId>.<fieldId>". The session comes from the servlet request held in
 * request scope. Each read of the stream asks the captcha service for the challenge under that id
 * and encodes it into memory. The blob reports no real length and no checksum.
 */
package com.cyderex.components.web.validation;

import com.octo.captcha.service.image.ImageCaptchaService;
import com.cyderex.data.DataException;
import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * A wrapper for a captcha image
 */
public class CaptchaImage implements Blob {

	private static final long serialVersionUID = 1L;
	private static final String FILE_EXT = "jpg";

	private final String fieldId;
	private final String captchaId;
	private final ImageCaptchaService imageCaptchaService;

	// The name of the captcha image
	private final String name;

	public CaptchaImage(NavigationContext context, String fieldId, ImageCaptchaService imageCaptchaService)
			throws Exception {
		super();
		this.fieldId = fieldId;
		this.imageCaptchaService = imageCaptchaService;
		this.name = new StringBuilder("captcha.").append(fieldId).append(".").append(FILE_EXT).toString();
		String sessionId = ((HttpServletRequest) context.get("HTTP_SERVLET_REQUEST", Scope.REQUEST)).getSession()
				.getId();
		// This id must match the one CaptchaValidationRuleService.validate builds (session id,
		// '.', element id), or the answer is checked against a different challenge.
		this.captchaId = new StringBuilder().append(sessionId).append(".").append(fieldId).toString();
	}

	@Override
	public InputStream getInputStream() throws DataException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The service keys the challenge by captchaId, so the image belongs to this session
			// and field only.
			BufferedImage img = imageCaptchaService.getImageChallengeForID(captchaId);
			ImageIO.write(img, FILE_EXT, baos);
			return new ByteArrayInputStream(baos.toByteArray());
		} catch (Throwable t) {
			// Any Throwable, including errors from the captcha service or image encoding, is
			// wrapped so that callers see one DataException naming the field.
			throw new DataException(
					new StringBuilder().append("Unable to compute captcha image for field ").append(fieldId).toString(),
					t);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return FILE_EXT;
	}

	@Override
	public long getLength() throws DataException {
		// Unable to compute the length of the image without loading it...
		return 0;
	}

	@Override
	public String getChecksum() throws DataException {
		return "";
	}

	@Override
	public String getReference() {
		return name;
	}

	@Override
	public String toString() {
		return getReference();
	}

}
