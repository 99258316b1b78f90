/*
 * Builds JCaptcha image services from a map of string properties, checks user answers, and
 * publishes challenge images into the session. createImageCaptchaService wraps a WRCaptchaEngine,
 * whose constructor first reads ignoreCase and then builds its word-and-image factory from the
 * same properties. validateResponse reads that ignoreCase flag back from the engine and
 * upper-cases the answer before asking the service. generateCaptchaImage stores a CaptchaImage in
 * session scope under its name, so a later request can stream it. Each service gets its own
 * in-memory captcha store.
 */
package com.cyderex.components.web.validation;

import com.octo.captcha.component.image.backgroundgenerator.BackgroundGenerator;
import com.octo.captcha.component.image.backgroundgenerator.UniColorBackgroundGenerator;
import com.octo.captcha.component.image.color.RandomRangeColorGenerator;
import com.octo.captcha.component.image.fontgenerator.FontGenerator;
import com.octo.captcha.component.image.fontgenerator.RandomFontGenerator;
import com.octo.captcha.component.image.textpaster.RandomTextPaster;
import com.octo.captcha.component.image.textpaster.TextPaster;
import com.octo.captcha.component.image.wordtoimage.ComposedWordToImage;
import com.octo.captcha.component.image.wordtoimage.WordToImage;
import com.octo.captcha.component.word.wordgenerator.RandomWordGenerator;
import com.octo.captcha.component.word.wordgenerator.WordGenerator;
import com.octo.captcha.engine.CaptchaEngine;
import com.octo.captcha.engine.image.ListImageCaptchaEngine;
import com.octo.captcha.image.ImageCaptchaFactory;
import com.octo.captcha.image.gimpy.GimpyFactory;
import com.octo.captcha.service.CaptchaServiceException;
import com.octo.captcha.service.captchastore.FastHashMapCaptchaStore;
import com.octo.captcha.service.image.DefaultManageableImageCaptchaService;
import com.octo.captcha.service.image.ImageCaptchaService;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.awt.Color;
import java.awt.Font;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public final class CaptchaSupport {


	public static CaptchaEngine createEngine(Map<String, Object> properties) {
		return new WRCaptchaEngine(properties);
	}

	public static ImageCaptchaService createImageCaptchaService(Map<String, Object> properties) {

		// Creates manageable image captcha engine and image captcha service

		CaptchaEngine engine = createEngine(properties);
		// Per the library constructor: a new hash-map store, 180 seconds of guaranteed storage, a
		// store size limit of 100000, and garbage collection once the store holds 75000 captchas.
		return new DefaultManageableImageCaptchaService(new FastHashMapCaptchaStore(), engine, 180, 100000, 75000);
	}

	public static boolean validateResponse(ImageCaptchaService imageCaptchaService, String fieldId, String value) {
		// Case is folded only for the default manageable service whose engine is a WRCaptchaEngine
		// with ignoreCase set. There the generated words are upper case, so the answer "ab3k9x"
		// becomes "AB3K9X" and can match.
		if (imageCaptchaService instanceof DefaultManageableImageCaptchaService) {
			CaptchaEngine engine = ((DefaultManageableImageCaptchaService) imageCaptchaService).getEngine();
			if (engine instanceof WRCaptchaEngine && ((WRCaptchaEngine) engine).ignoreCase) {
				value = value.toUpperCase();
			}
		}
		try {
			// A null result from the service counts as a failed answer.
			return Boolean.TRUE.equals(imageCaptchaService.validateResponseForID(fieldId, value));
		} catch (CaptchaServiceException e) {
			// An unknown id (no challenge generated for this session and field, or already dropped
			// from the store) is treated as a wrong answer. Any other service exception propagates
			// to the caller.
			if (e.getMessage().startsWith("Invalid ID")) {
				return false;
			}
			throw e;
		}
	}

	public static void generateCaptchaImage(String fieldId, ImageCaptchaService imageCaptchaService,
			NavigationContext context) throws Exception {
		CaptchaImage image = new CaptchaImage(context, fieldId, imageCaptchaService);
		// The image goes into session scope under "captcha.<fieldId>.jpg" and replaces any earlier
		// image stored for the same field.
		context.set(image.getName(), image, Scope.SESSION);
	}

	/**
	 * Engine whose single image factory is driven by the configuration properties.
	 */
	private static class WRCaptchaEngine extends ListImageCaptchaEngine {
		private final boolean ignoreCase;
		private final ImageCaptchaFactory factory;

		public WRCaptchaEngine(Map<String, Object> properties) {
			// Only the exact string "true" enables case folding; "TRUE" or "yes" leave it off.
			// ignoreCase is assigned before createFactory runs because the factory reads it to
			// choose its alphabet.
			ignoreCase = "true".equals(getProperty(properties, "ignoreCase", "false"));
			factory = createFactory(properties);
		}

		/**
		 * Returns the factory built from the properties in the constructor.
		 */
		public ImageCaptchaFactory getImageCaptchaFactory() {
			return factory;
		}

		@Override
		protected void buildInitialFactories() {
			// Fixed factory: six-character words on a 200x35 white background, with dark text
			// colours (each channel 0..100) and fonts sized 20 to 35.
			WordGenerator wgen = new RandomWordGenerator("ABCDEFGHIJKLMNPQRSTUVWXYZ123456789");
			RandomRangeColorGenerator cgen = new RandomRangeColorGenerator(new int[] { 0, 100 }, new int[] { 0, 100 },
					new int[] { 0, 100 });
			TextPaster textPaster = new RandomTextPaster(Integer.valueOf(6), Integer.valueOf(6), cgen, Boolean.TRUE);
			BackgroundGenerator backgroundGenerator = new UniColorBackgroundGenerator(Integer.valueOf(200),
					Integer.valueOf(35), Color.WHITE);
			Font[] fontsList = new Font[] { new Font("Arial", Font.PLAIN, 20), new Font("Tahoma", Font.PLAIN, 20),
					new Font("Verdana", Font.PLAIN, 20) };
			FontGenerator fontGenerator = new RandomFontGenerator(Integer.valueOf(20), Integer.valueOf(35), fontsList);
			WordToImage wordToImage = new ComposedWordToImage(fontGenerator, backgroundGenerator, textPaster);
			this.addFactory(new GimpyFactory(wgen, wordToImage));
		}

		private ImageCaptchaFactory createFactory(Map<String, Object> props) {
			String characters = getProperty(props, "characters", "");
			if (StringUtils.isBlank(characters)) {
				// The default alphabets leave out characters that are easy to confuse: I, L, O and
				// the digit 0, plus lower-case i, l and o.
				if (ignoreCase) {
					characters = "ABCDEFGHJKMNPQRSTUVWXYZ123456789";
				} else {
					characters = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ123456789";
				}
			} else if (ignoreCase) {
				// Custom alphabets are upper-cased so that generated words match answers
				// upper-cased in validateResponse.
				characters = characters.toUpperCase();
			}
			// NumberUtils.toInt returns the fallback for text that does not parse, so minLength
			// "abc" becomes 6.
			int minLength = NumberUtils.toInt(getProperty(props, "minLength", "6"), 6);
			int maxLength = NumberUtils.toInt(getProperty(props, "maxLength", "6"), 6);
			int minFontSize = NumberUtils.toInt(getProperty(props, "minFontSize", "20"), 20);
			int maxFontSize = NumberUtils.toInt(getProperty(props, "maxFontSize", "25"), 25);
			// Font names are separated by '|', so "Arial|Courier" gives two fonts. A blank value
			// splits to an empty array, and the three defaults are used instead.
			String[] fontNames = StringUtils.split(getProperty(props, "fontNames", ""), '|');
			if (fontNames.length == 0) {
				fontNames = new String[] { "Arial", "Tahoma", "Verdana" };
			}
			Font[] fonts = new Font[fontNames.length];
			for (int i = 0; i < fontNames.length; i++) {
				// Size 20 is only a base; the font generator picks sizes between minFontSize and
				// maxFontSize.
				fonts[i] = new Font(fontNames[i], Font.PLAIN, 20);
			}
			int width = NumberUtils.toInt(getProperty(props, "width", "100"), 100);
			int height = NumberUtils.toInt(getProperty(props, "height", "35"), 35);
			// colorRanges holds six integers as min/max pairs for red, green and blue. For
			// example, "0,50,0,50,200,255" gives bluish text. Any other count or a non-integer
			// entry keeps 0..100 for each channel.
			int[] color = new int[] { 0, 100, 0, 100, 0, 100 };
			String colorRangesStr = getProperty(props, "colorRanges", "0,100,0,100,0,100");
			String[] colorRanges = StringUtils.split(colorRangesStr, ",");
			if (colorRanges.length == 6) {
				// Parsing into a temporary array means a bad entry part-way through leaves the
				// defaults whole, not half-overwritten.
				int[] tempColor = new int[6];
				try {
					for (int i = 0; i < 6; i++) {
						tempColor[i] = Integer.parseInt(colorRanges[i].trim());
					}
					color = tempColor;
				} catch (NumberFormatException ex) {
					// we use the default values
				}
			}
			// background holds three integers for red, green and blue. java.awt.Color rejects
			// components outside 0..255 with an IllegalArgumentException when the factory is
			// built.
			int[] background = new int[] { 255, 255, 255 };
			String backgroundComponentsStr = getProperty(props, "background", "255,255,255");
			String[] backgroundComponents = StringUtils.split(backgroundComponentsStr, ",");
			if (backgroundComponents.length == 3) {
				int[] tempBackground = new int[3];
				try {
					for (int i = 0; i < 3; i++) {
						tempBackground[i] = Integer.parseInt(backgroundComponents[i].trim());
					}
					background = tempBackground;
				} catch (NumberFormatException ex) {
					// we use the default values
				}
			}
			WordGenerator wgen = new RandomWordGenerator(characters);
			RandomRangeColorGenerator cgen = new RandomRangeColorGenerator(new int[] { color[0], color[1] },
					new int[] { color[2], color[3] }, new int[] { color[4], color[5] });
			// Word length varies between minLength and maxLength; the default 6..6 always gives
			// six characters.
			TextPaster textPaster = new RandomTextPaster(Integer.valueOf(minLength), Integer.valueOf(maxLength), cgen,
					Boolean.TRUE);
			BackgroundGenerator backgroundGenerator = new UniColorBackgroundGenerator(Integer.valueOf(width),
					Integer.valueOf(height), new Color(background[0], background[1], background[2]));
			FontGenerator fontGenerator = new RandomFontGenerator(Integer.valueOf(minFontSize),
					Integer.valueOf(maxFontSize), fonts);
			WordToImage wordToImage = new ComposedWordToImage(fontGenerator, backgroundGenerator, textPaster);
			return new GimpyFactory(wgen, wordToImage);
		}

		private static String getProperty(Map<String, Object> props, String name, String defaultValue) {
			// A missing value, or one that converts to an empty string, falls back to the default.
			// A value of only spaces is kept as it is.
			return StringUtils.defaultIfEmpty(BeanHelper.asString(props.get(name)), defaultValue);
		}

	}

}
