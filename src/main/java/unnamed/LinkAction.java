/*
 * Holds one navigation action for a PageController and performs it when execute is called. Kind 1
 * calls navigateHistory(-1, true), kind 2 calls navigateHistory(0, false), kind 0 opens the stored
 * URL, and kind 3 opens it or, once parameters were added, submits them. Any parameters, method
 * and cache flag must be set before execute for them to take effect.
 */
package unnamed;

import com.pellanex.xbrowser.WebUtils;

// Open url as link.
public final class LinkAction {

    // private member

    private PageController browser;
    private int kind;

    // link
    private String url = null;

    // form submit
    private String params = null;
    private String method = null;
    private boolean cache = false;

    // Constructor.
    
    public LinkAction(PageController browser, int kind, String curl, String url) {
        this.kind = kind;
        this.browser = browser;
        if (null != url) {
            // indexOf(...) == 0 means the URL starts with that scheme; only these two are kept
            // verbatim, and every other URL is resolved against the current page URL curl.
            if (url.indexOf("wtai://") == 0 || url.indexOf("mailto:") == 0) {
                this.url = url;
            } else {
                this.url = WebUtils.resolveUrl(url, curl);
            }
        }
    }

    // add anchor param
    public final void addParam(String name, String value) {
        boolean flag = false;
        // The first parameter gets no leading '&'; for example, adding ("a","1") then ("b","2")
        // yields "a=1&b=2".
        if (null == params || params.length() == 0) {
            params = "";
            flag = true;
        }
        if (!flag) {
            params = new StringBuffer().append(params).append("&").toString();
        }
        params = new StringBuffer().append(params).append(name).append("=").append(value).toString();
    }

    // set form method
    public final void setMethod(String method) {
        this.method = method;
    }

    public final void setCache(boolean cache) {
        this.cache = cache;
    }

    // Do the link action.
    public final void execute(Object obj, int kind) {
        // Dispatches on the kind fixed in the constructor, not on the kind argument.
        switch (this.kind) {
            case 1:
              this.browser.navigateHistory(-1, true);
            break;
            case 2:
              this.browser.navigateHistory(0, false);
            break;
            case 0:
              if( null != this.url ) {
                this.browser.openUrl( this.url, this.cache );
              }
            break;
            case 3:
              if( null != this.url ) {
                // With no parameters added, kind 3 behaves like kind 0.
                if ( null == this.params ) {
                  this.browser.openUrl( this.url, cache );
                } else {
                  String type = "post";
                  // The method defaults to "post" unless setMethod supplied one; the charset is
                  // always "utf-8".
                  if( null != this.method ) type = this.method;
                  this.browser.submitRequest( this.url, "utf-8", type, this.params, 0, true, this.cache );
                }
              }
            break;
            default:
            break;
        }
    }

}
