/*
 * Loads an XML document from one of four sources chosen in the descriptor and evaluates the
 * configured XPath expressions against it. The sources are a fixed URL, a caller-supplied URL, a
 * BLOB or a text request parameter. The constructor reads the source type, the static URL and the
 * XPath elements once. createResultBean then picks the source, obtains a Document through
 * processURL, processBlob or processText, and stores the document plus each XPath result, keyed by
 * its id, in an XMLDocumentBean. Failures go through fail, which records the message and exception
 * on that bean and marks it "error".
 */
package com.cyderex.components.web.ws;

import com.cyderex.components.web.ws.beans.XMLDocumentBean;
import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.HybridComponentBean;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.components.AbstractViewComponentService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.xml.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class GetXMLService extends AbstractViewComponentService implements OperationService {
  private static enum SourceType {
    STATIC,
    DYNAMIC,
    BLOB, 
    TEXT
  }
  
  /**
   * One descriptor XPath element: the id keys the result in the bean, the name only appears in
   * error messages, and resultType selects how the expression is evaluated.
   */
  private static class XPath {
    private final String id;
    private final String name;
    private final String expression;
    private final String resultType;
    
    XPath(Element element) {
      this.id = element.attributeValue("id");
      this.name = element.attributeValue("name");
      this.resultType = element.attributeValue("resultType");
      this.expression = element.getText();
    }
    
    public Object eval(Document doc) throws RTXException {
      try {
        // "array" returns the selected nodes, "boolean" wraps the expression in boolean() so that,
        // e.g., "/a/b" becomes "boolean(/a/b)", and any other type returns the string value.
        if ("array".equals(resultType)) {
          return doc.selectNodes(expression).toArray();
        } else if ("boolean".equals(resultType)) {
          return Boolean.valueOf(doc.valueOf(new StringBuilder("boolean(")
              .append(expression).append(")").toString()));
        } else {
          return doc.valueOf(expression);
        }
      } catch (Exception e) {
        // Errors are rethrown with name, id and expression so that a failing expression can be
        // found in the descriptor.
        throw new RTXException(new StringBuilder("Unable to evaluate xpath '")
            .append(name).append("[id:").append(id).append("]")
            .append("[expression:").append(expression).append("]'").toString(), e);
      }
    }
  }

  /**
   * Besides being the STATIC source, this URL is the base that DYNAMIC absolute URLs must fall
   * under; when blank, every DYNAMIC absolute URL is refused.
   */
  private final String staticUrl;
  private final SourceType sourceType;
  private final List<XPath> xPathList;
  
  public GetXMLService(String id, RTXManager rtx, Element descr) throws RTXException {
    super(id,rtx,descr);
    this.staticUrl = descr.valueOf("Document/@url");
    // Upper-casing lets the descriptor write "dynamic" for DYNAMIC; a value matching no constant
    // makes Enum.valueOf throw IllegalArgumentException.
    String sourceTypeStr = StringUtils.upperCase(descr.valueOf("Document/@sourceType"));
    if (StringUtils.isBlank(sourceTypeStr)) {
      throw new RTXException("The required source type has not been set.");
    }
    this.sourceType = SourceType.valueOf(sourceTypeStr);
    if (SourceType.STATIC == sourceType && StringUtils.isBlank(staticUrl)) {
      throw new RTXException("The required static URL has not been set.");
    }
    List<XPath> tempXPathList = new ArrayList<XPath>();
    // XPath elements are kept in descriptor order, which is also the order they are evaluated in.
    Iterator<?> iterator = descr.elementIterator("XPath");
    while (iterator.hasNext()) {
      tempXPathList.add(new XPath((Element) iterator.next()));
    }
    this.xPathList = Collections.unmodifiableList(tempXPathList);
  }

  @Override
  public HybridComponentBean createResultBean(NavigationContext context)
      throws RTXException {
    String paramName;    
    String text = null;
    Document doc = null;
    Blob blob = null;
    
    XMLDocumentBean resultBean = new XMLDocumentBean();
    try {
      if (SourceType.STATIC == this.sourceType) {
        doc = processURL(this.staticUrl, resultBean);
      } else if (SourceType.DYNAMIC == this.sourceType) {
        // DYNAMIC, BLOB and TEXT read their input from the request parameter "<id>.url",
        // "<id>.blob" or "<id>.text".
        paramName = new StringBuilder(String.valueOf(getId())).append(".url").toString();
        String urlParamValue = BeanHelper.asString(context.get(paramName, Scope.REQUEST));
        if (StringUtils.isBlank(urlParamValue)) {
          fail(new StringBuilder("Missing required URL input parameter (").append(paramName).append(")").toString(), null, resultBean);
          return resultBean;
        }
        // A caller-given URL must lie under the descriptor's Document/@url; a resource path must stay inside the application.
        if (StringUtils.contains(urlParamValue, "://") ? !isUnderStaticUrl(urlParamValue)
            : FilenameUtils.normalize(urlParamValue, true) == null) {
          // Reached for, e.g., "../conf/a.xml", which normalize turns into null, or an absolute
          // URL that does not relativize against the static URL.
          fail(new StringBuilder("The URL input parameter (").append(paramName).append(") names neither a URL under the configured URL nor an application resource").toString(), null, resultBean);
          return resultBean;
        }
        doc = processURL(urlParamValue, resultBean);
      } else if (SourceType.BLOB == this.sourceType) {
        paramName = new StringBuilder(String.valueOf(getId())).append(".blob").toString();
        blob = Blobs.of(context.get(paramName, Scope.REQUEST), getManager());
        doc = processBlob(blob, resultBean, paramName, context);
      } else if (SourceType.TEXT == this.sourceType) {
        paramName = new StringBuilder(String.valueOf(getId())).append(".text").toString();
        text = BeanHelper.asString(context.get(paramName, Scope.REQUEST));
        doc = processText(text, resultBean, paramName);
      }
      // A null document means a process method already called fail, so only the result code needs
      // setting here.
      if (doc != null) {
        resultBean.setXmlDocument(doc);
        
        for (XPath xPath : xPathList) {
          resultBean.put(xPath.id, xPath.eval(doc));
        }
        
        resultBean.setResultCode("success");
        
        if (getLog().isTraceEnabled()) {
          logTrace(new StringBuilder("Read document: ")
          .append(SystemUtils.LINE_SEPARATOR)
          .append(XMLUtils.toString(doc)).toString());
        }
      } else {
        resultBean.setResultCode("error");
      }
    } catch (Throwable e) {
      logError("Could not execute math component service", e);
      // Inside an operation the error is reported through a new bean, which carries none of the
      // message or exception set earlier; elsewhere the Throwable is rethrown wrapped.
      if (context.getBoolean("com.cyderex.rtx.IN_OPERATION", Scope.REQUEST)) {
        resultBean = new XMLDocumentBean();
        resultBean.setResultCode("error");
        return resultBean;
      } else {
        throw new RTXException(e);
      }
    }
    // Only reached on the normal paths; the early returns above and the in-operation error bean
    // skip setting the data size.
    resultBean.setDataSize(1);
    return resultBean;
  }

  /**
   * A URL containing "://" is opened directly, and anything else is treated as an application
   * resource. Returns null after calling fail on any error, and closes the stream in every case.
   */
  private Document processURL(String url, XMLDocumentBean resultBean) {
    InputStream inStream = null;
    try {
      if (StringUtils.contains(url, "://")) {
        inStream = new URL(url).openStream();
      } else {
        inStream = getManager().getResourceStream(url);
      }
      return XMLUtils.parse(inStream);
    } catch (MalformedURLException exc) {
      fail(new StringBuilder("Could not open an input stream for the URL ")
          .append(url).toString(), exc, resultBean);
    } catch (IOException exc) {
      fail(new StringBuilder("Could not open an input stream for the URL ")
          .append(url).toString(), exc, resultBean);
    } catch (Throwable exc) {
      fail(new StringBuilder("Could not parse the document at the URL ")
          .append(url).toString(), exc, resultBean);
    } finally {
      IOUtils.closeQuietly(inStream);
    }
    return null;
  }

  private boolean isUnderStaticUrl(String url) {
    try {
      return StringUtils.isNotBlank(staticUrl) && !new URI(staticUrl).relativize(new URI(url)).isAbsolute();
    } catch (URISyntaxException exc) {
      return false;
    }
  }

  private Document processText(String text, XMLDocumentBean resultBean, String paramName) {
    if (StringUtils.isNotBlank(text)) {
      try {
        return XMLUtils.parse(text);
      } catch (Throwable exc) {
        fail(new StringBuilder("Could not parse the text content associated to the input parameter '")
            .append(paramName).append("'").toString(), exc, resultBean);
      }
    } else {
      // Blank text yields an empty new document rather than an error, so the XPaths then run
      // against that empty document.
      return XMLUtils.newDocument();
    }
    return null;
  }

  private Document processBlob(Blob blob, XMLDocumentBean resultBean, String paramName, NavigationContext context) throws RTXException {
    if (blob != null) {
      InputStream inStream = null;
      try {
        inStream = blob.getInputStream();
        return XMLUtils.parse(inStream);
      } catch (Throwable exc) {
        fail(new StringBuilder("Could not parse the BLOB content associated to the input parameter '")
            .append(paramName).append("'").toString(), exc, resultBean);
      } finally {
        IOUtils.closeQuietly(inStream);
      }
    } else {
      // A null BLOB likewise yields an empty document and a success result.
      return XMLUtils.newDocument();
    }
    return null;
  }
  
  private void fail(String msg, Throwable t, XMLDocumentBean resultBean) {
    logError(msg, t);
    // The message is prefixed with the service id, e.g. "[svc] Missing required URL input
    // parameter (svc.url)".
    resultBean.setErrorMessage(new StringBuilder("[").append(getId()).append("] ").append(msg).toString());
    resultBean.setException(t);
    resultBean.setResultCode("error");
  }
}
