/*
 * Builds a random password of a configured length, drawing each character with SecureRandom from
 * lowercase, uppercase, digit and special sets while meeting per-set minimums. The constructor
 * reads the size, the minimums and the special set from the descriptor once, and each
 * createResultBean call returns a new password in a new bean.
 */
package com.cyderex.components.web.utility;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.HybridComponentBean;
import com.cyderex.rtx.components.AbstractViewComponentService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.security.SecureRandom;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class PasswordService extends AbstractViewComponentService implements OperationService {
	
	protected static final String LOWERCASE_ALPHABET = "abcdefgijkmnopqrstwxyz";
	protected static final String UPPERCASE_ALPHABET = "ABCDEFGHJKLMNPQRSTWXYZ";
	protected static final String DIGITS = "0123456789";
	
	protected final String specialAlphabet;

	private int passwordSize = 8;
	private int minLCase;
	private int minUCase;
	private int minDigits;
	private int minSpecial;

	public PasswordService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		// A missing or non-numeric value gives size 8 and minimum -1; -1 lets lowercase, uppercase
		// and digits fill free positions but keeps specials out, and 0 removes the first three
		// from that fill.
		passwordSize = NumberUtils.toInt(descr.valueOf("PasswordSize"), 8);
		minLCase = NumberUtils.toInt(descr.valueOf("MinLowerCaseCharacters"), -1);
		minUCase = NumberUtils.toInt(descr.valueOf("MinUpperCaseCharacters"), -1);
		minDigits = NumberUtils.toInt(descr.valueOf("MinDigits"), -1);
		minSpecial = NumberUtils.toInt(descr.valueOf("MinSpecialCharacters"), -1);
		specialAlphabet = StringUtils.defaultIfEmpty(descr.valueOf("SpecialCharacters"), "(){}[]<>£$%&/-_+*=");
	}

	@Override
	public HybridComponentBean createResultBean(NavigationContext context)
			throws RTXException {
		HybridComponentBean bean = new HybridComponentBean();
		try {
			SecureRandom rand = new SecureRandom();
			char[] pass = new char[passwordSize];
			int requiredLCaseLeft = minLCase;
			int requiredUCaseLeft = minUCase;
			int requiredNumLeft = minDigits;
			int requiredSpecialLeft = minSpecial;
			// While a minimum is unmet, the pool holds only the sets still required, so required
			// characters come first; with size 8, minDigits 2 and the rest -1, two digits come
			// first and then six letters or digits. If the minimums add up to more than the size,
			// some stay unmet.
			for(int i = 0; i < pass.length; i++ ){
				String selectableChars = "";
				if(requiredLCaseLeft > 0){
					selectableChars += LOWERCASE_ALPHABET;
				} 
				if(requiredUCaseLeft > 0){
					selectableChars += UPPERCASE_ALPHABET;
				} 
				if(requiredNumLeft > 0){
					selectableChars += DIGITS;
				}
				if(requiredSpecialLeft > 0){
					selectableChars += specialAlphabet;
				}
				if ( requiredLCaseLeft <= 0 && requiredUCaseLeft <= 0 && requiredNumLeft <= 0 && requiredSpecialLeft <= 0){
					selectableChars = (minLCase != 0 ? LOWERCASE_ALPHABET : "") + (minUCase != 0 ? UPPERCASE_ALPHABET : "") + (minDigits != 0 ? DIGITS : "") + (minSpecial > 0 ? specialAlphabet : "");
				}
				// The pool is empty only once all minimums are met, lowercase, uppercase and
				// digits are set to 0, and specials are not positive; "#" keeps the nextInt bound
				// positive.
				if(selectableChars.length() == 0){
					selectableChars = "#";
				}
				char nextChar = selectableChars.charAt(rand.nextInt(selectableChars.length()));
				pass[i] = nextChar;
				
				// Each set is checked on its own, so a character found in both the special set and
				// another set lowers both counters.
				if(LOWERCASE_ALPHABET.indexOf(nextChar) > -1){
					requiredLCaseLeft--;
				}
				if(UPPERCASE_ALPHABET.indexOf(nextChar) > -1){
					requiredUCaseLeft--;
				}
				if(DIGITS.indexOf(nextChar) > -1){
					requiredNumLeft--;
				}
				if(specialAlphabet.indexOf(nextChar) > -1){
					requiredSpecialLeft--;
				}				
			}
			String password = new String(pass);
			bean.put("password", password);
			bean.setData(password);
			bean.setDataSize(1);
		} catch (Exception ex) {
			logError("Could not execute password component service", ex);
			// Inside an operation a failure gives a new bean with result code "error"; otherwise
			// it is rethrown as RTXException.
			if(context.getBoolean("com.cyderex.rtx.IN_OPERATION",Scope.REQUEST)){
				bean = new HybridComponentBean();
				bean.setResultCode("error");
			} else {
				throw new RTXException(ex);
			}
		}
		return bean;
	}




}
