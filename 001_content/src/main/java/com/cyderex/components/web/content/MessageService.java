/*
 * Turns a configured message into display text by replacing $$name$$ tokens with values from the
 * current request, and returns the result as a view component bean. The constructor reads the
 * message from a resource file or from an inline Message element, then fills the placeholder map
 * from declared Placeholder elements or, when there are none, from the tokens found in the text.
 * execute takes the messages from the "<id>.shownMessages" request parameter, or else the
 * configured message, and runs each through updatePlaceholders. computeParameterValue calls
 * execute on every call and reads one property of the returned bean.
 */
package com.cyderex.components.web.content;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultViewComponentBean;
import com.cyderex.rtx.components.ViewComponentService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Element;

public class MessageService extends AbstractService implements
			ViewComponentService {
	/**
	 * id is the suffix of the request parameter that holds the values, name is the map key,
	 * defValue fills empty results and sep joins several values.
	 */
	private static class Placeholder {
		final String id;
		final String name;
		final String defValue;
		final String sep;
		
		Placeholder(String name) {
			// For a token found in the text, id and name are the same normalized name, so its
			// values come from "<service id>.<name>".
			this.id = this.name = ClassHelper.toValidFieldName(name);
			this.defValue = null;
			this.sep = ", ";
		}
		
		Placeholder(Element descr) {
			this.id = descr.valueOf("@id");
			this.name = ClassHelper.toValidFieldName(descr.valueOf("@name"));
			this.defValue = descr.valueOf("@defValue");
			this.sep = StringUtils.defaultIfEmpty(descr.valueOf("@sep"), ", ");
		}
	}

    private String message;
    private Map<String, Placeholder> placeholders;
    /**
     * Matches a whole token with no '$' inside, for example "$$user|; $$", which includes the
     * optional "|separator" suffix.
     */
    private static final Pattern PLACEHOLDER_MATCHER = Pattern.compile("\\$\\$[^$]*\\$\\$");

    public MessageService(String id, RTXManager rtx, Element descr) throws RTXException {
        super(id, rtx, descr);

        Element messageFile = DescriptorHelper.getChild(descr, "MessageFile", 
        		false, this);
        if (messageFile != null) {
            message = loadMessage(messageFile.getText(), 
            		messageFile.attributeValue("encoding"));
        }
        // Configuration variables are substituted only in text loaded from a file; the inline
        // Message value is used as it stands.
        if (message != null) {
        	message = new StrSubstitutor(rtx.getConfiguration().getVariables())
        		.replace(message);
        } else {
	        message = DescriptorHelper.getChildValue(descr, "Message", 
	        		false, this);
        }
        
        placeholders = new HashMap<String, Placeholder>();
        
        // Initalize from controlled placeholder
    	for (Iterator<?> i = descr.selectNodes("Placeholder").iterator(); 
    			i.hasNext();) {
    		Placeholder placeholder = new Placeholder((Element) i.next());
    		// Keyed by the normalized name, which updatePlaceholders also computes; a later
    		// declaration with the same name replaces the earlier one.
    		placeholders.put(placeholder.name, 
    				placeholder);
		}

    	// No declared placeholders: collect the $$name$$ tokens found in the message
    	if (placeholders.isEmpty()) {
    		Set<String> placeholderNames = new HashSet<String>();
			// The leading "_" and the "$$_$$" filler keep text and token segments alternating, so
			// tokens sit at odd indices. For example, "$$a$$$$b|;$$!" becomes "_$$a$$_$$b|;$$!"
			// and splits into ["_", "a", "_", "b|;", "!"], which yields the names a and b.
			String[] segments = StringUtils.splitByWholeSeparator("_" + 
					StringUtils.replace(message, 
							"$$$$", "$$_$$"), "$$");
			for (int k = 0; k < segments.length; ++k) {
				if (k % 2 != 0) {
					if (segments[k].indexOf("|") != -1) {
						segments[k] = StringUtils.substringBefore(segments[k], 
								"|");
					}
					placeholderNames.add(segments[k]);							
				}
			}
    		for (Iterator<?> j = placeholderNames.iterator(); j.hasNext();) {
    			Placeholder placeholder = new Placeholder(
    					(String) j.next());                  			
    			placeholders.put(placeholder.name, placeholder);
			}
    	}
    }

    /**
     * dataSize defaults to 0 when the bean has none. Any other property is read only when at least
     * one message exists; otherwise the method returns null.
     */
    public Object computeParameterValue(String outputParamName,
    		NavigationContext context) throws RTXException {
        Object componentBean = execute(context);
        Integer dataSize = (Integer) ObjectUtils.defaultIfNull(
                        BeanHelper.getBeanProperty(componentBean, "dataSize", this), 
                        NumberUtils.INTEGER_ZERO);
        if ("dataSize".equals(outputParamName)) {
            return dataSize;
        } else if (dataSize.intValue() > 0) {
            return BeanHelper.getBeanProperty(componentBean, outputParamName, this);
        } else {
            return null;
        }
    }

    @Override
    public DefaultViewComponentBean execute(NavigationContext context) throws RTXException {
        try {
            String[] updatedMessages;
            DefaultViewComponentBean bean = new DefaultViewComponentBean();
            String[] messages = context.getStringArray(
            		getId()+".shownMessages", Scope.REQUEST);

            // are there updated messages?
            if (messages != null && messages.length == 1 && "$$NULL$$".equals(messages[0])) {
                bean.setDataSize(0);
                bean.setData(new String[0]);
            } else if (messages != null && messages.length > 0) {
                updatedMessages = new String[messages.length];
                for (int i = 0; i < messages.length; i++) {
                    // With a single message, index is -1, so multi-valued placeholders are joined.
                    // With several messages, message i takes the i-th value of each placeholder.
                    updatedMessages[i] = updatePlaceholders(messages[i],
                            messages.length > 1 ? i : -1, context);
                }
                
                bean.setData(updatedMessages);
                bean.setDataSize(updatedMessages.length);
            } else {
				if (!StringUtils.isBlank(message)) {
				    bean.setData(new String[] { updatePlaceholders(message, -1, 
				    		context) });
				    bean.setDataSize(1);
				} else {
					bean.setDataSize(0);
					bean.setData(new String[0]);
				}
			}

            return bean;
        } catch (Throwable t) {
            logError("Could not execute message view component service", t);
            throw new RTXException("Could not execute message view component service", t);
        }
    }

    /**
     * Returns null for a blank path. With no encoding, IOUtils uses the platform default charset.
     * The stream is closed quietly in every case.
     */
    protected String loadMessage(String filePath, String encoding)
            throws RTXException {
        if (StringUtils.isBlank(filePath)) {
            return null;
        }

        InputStream in = null;
        try {
            in = getManager().getResourceStream(filePath);
            if (StringUtils.isBlank(encoding)) {
                return IOUtils.toString(in);
            } else {
                return IOUtils.toString(in, encoding);
            }
        } catch (Exception e) {
            throw new RTXException("An error occurred reading the message file "
                    + "'" + filePath + "'", e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private String updatePlaceholders(String msg, 
    		int index, NavigationContext context) {
    	// When no placeholders are known, tokens are left in the text unchanged.
    	if (placeholders.isEmpty()) {
    		return msg;
    	}
    	
        String updatedMsg = msg;
        Matcher matcher = PLACEHOLDER_MATCHER.matcher(msg);
        if (matcher.find()) {
            StringBuffer sb = new StringBuffer();
            do {
                String placeholderValue;
                String placeholderKey = StringUtils.substringBetween(
                                matcher.group(), "$$");;
                String sep = null;
                // A "|sep" suffix overrides the placeholder's separator for this occurrence only.
                if (placeholderKey.indexOf("|") != -1) {
                	sep = StringUtils.substringAfter(placeholderKey, "|");
                	placeholderKey = StringUtils.substringBefore(placeholderKey, "|");
                }
                placeholderKey = ClassHelper.toValidFieldName(placeholderKey);
                Placeholder placeholder = placeholders.get(placeholderKey);
                if (placeholder != null) {
                	String[] values = context.getStringArray(getId()+"."+placeholder.id, Scope.REQUEST);
	                if (index == -1) {
	                    // For example, values ["a","b"] with separator "; " give "a; b". Null
	                    // values give null, which then falls back to defValue.
	                    placeholderValue = StringUtils.join(values, 
	                    		StringUtils.defaultIfEmpty(sep, 
	                    				placeholder.sep));
	                } else {
	                	// Consider values that contains new current value
	                    if (values == null) {
	                    	placeholderValue = null;
	                    } else if (values.length == 1) {
	                        placeholderValue = values[0];
	                    } else if (index < values.length) {
	                        placeholderValue = values[index];
	                    } else {
	                    	placeholderValue = null;
	                    }
	                }

	                // An empty or missing value falls back to defValue.
	                placeholderValue = StringUtils.defaultIfEmpty(placeholderValue, 
	                		placeholder.defValue);
	                // A value of "$$NULL$$" blanks the token instead of printing it.
	                if ("$$NULL$$".equals(placeholderValue)) {
	                    placeholderValue = null;
	                }
                } else {
                	// Tokens with no matching placeholder are replaced by an empty string.
                	placeholderValue = null;
                }
                // Quoting stops '$' and '\' in values from being read as group references by
                // appendReplacement.
                placeholderValue = Matcher.quoteReplacement(
                		StringUtils.defaultString(placeholderValue));
                matcher.appendReplacement(sb, placeholderValue);
            } while (matcher.find());
            matcher.appendTail(sb);
            updatedMsg = sb.toString();
        }

        return updatedMsg;
    }

}
