/*
 * Downloads an XML profile from a URL and walks it with a pull parser, filling navigation tabs,
 * keyword entries, a download offer and update details on this object. run drives the work:
 * parseProfile fetches and parses, and on success the keyword and navigation stores are saved and
 * the listener's onItemSelected is called; otherwise onItemChanged receives a failure message.
 * Parsing is a state machine over two fields: section holds the top-level element and parseState
 * holds the nesting inside nav. tagStack gives the innermost open tag for text events.
 * onWidgetEvent later acts on the parsed offer when the user confirms a popup.
 */
package unnamed;

import com.pellanex.xbrowser.XBrowser;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

public final class ProfileUpdater implements WidgetListener, Runnable
{
	/**
	 * Returns the last code stored by handleUserText. The field is static, so it is shared by
	 * every instance and stays -1 until some profile sets it.
	 */
	public static int getMessageCode()
	{
		return messageCode;
	}

	public ProfileUpdater(String url, ActionHandler handler)
	{
		this.requestUrl = url;
		this.listener = handler;
	}
	
	/**
	 * Sets the listener to null, so a later run reports to nobody; the argument is not compared
	 * with the current handler.
	 */
	public final void clearListener(ActionHandler roller)
	{
		this.listener = null;
	}
	/**
	 * Code read from the result tag inside the user section. handleUserText consults it when the
	 * msg text arrives, so -1 means no result has been seen yet.
	 */
	private int resultCode = -1;
	public int resultValue = -1;
	/**
	 * Download offer filled from the sv section: index from result, title from msg, url from url
	 * and description from desc.
	 */
	public DownloadInfo result = new DownloadInfo();
	
	public final void onWidgetEvent(Widget sender, int type, Object arg, int id)
	{
		if(sender instanceof PopupDialog && type == 258 &&
			((PopupDialog) sender).getSelected() == 1 &&
			(this.result.index == 1 || this.result.index == 2) &&
			this.result.url != null &&
			this.result.url.length() > 10)
		{
			// A plain http URL ending in jad is handed to the platform through XBrowser; failures
			// are printed and otherwise ignored.
			if(this.result.url.startsWith("http://")&&this.result.url.endsWith("jad"))
			{
				try
				{
					XBrowser.self.platformRequest(this.result.url);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				// Any other URL, including https ones, is queued with the download manager; a
				// one-element flag array is passed in as the call requires.
				boolean isSuc[] = new boolean[1];
				DownloadManager.getInstance().addDownload(isSuc, this.result.url, "", "", true, true);
			}
		}
	}
	
	private ActionHandler listener = null;
	private String requestUrl = null;
	/**
	 * Top-level section being parsed: 0 outside any, 1 result, 2 sv, 3 nav, 4 av, 5 user.
	 */
	private int section = 0;
	/**
	 * Nesting state inside nav: 0 idle, 1 inside keywords, 2 inside tab, 3 inside a group of a
	 * tab, 4 inside more, 5 inside a group of more.
	 */
	private int parseState = 0;
	/**
	 * Set only after a successful parse, so a failed run can be retried, while after a success
	 * every later run returns at once.
	 */
	private boolean started = false;
	private static int messageCode = -1;
	
	public final void run()
	{
		if (this.started)
		{
			return;
		}
		
		// Both stores have save called on them before the listener hears of success, so the
		// handler is told only after that step.
		if (this.parseProfile())
		{
			this.started = true;
			final ProfileUpdater el = this;
			if (el.keywords != null)
			{
				el.keywords.save();
			}
			
			if (el.navigation != null)
			{
				el.navigation.save();
			}				
			
			if (this.listener != null)
			{
				this.listener.onItemSelected(this);
			}
		}
		else
		{
			// Parsing failed or the URL was empty; the listener, if still attached, gets a fixed
			// failure message through onItemChanged.
			if (this.listener != null)
			{
				this.listener.onItemChanged(this, "更新Profile失败");
			}
		}
	}
    
	public NavProfile navigation = new NavProfile();
	public KeywordStore keywords = new KeywordStore();
	public String url = null;
	public String version = null;
	
	private boolean parseProfile()
	{
		try
		{
			// A null or empty URL fails without opening a connection.
			if (null != this.requestUrl && this.requestUrl.length() != 0)
			{
				connection = new CookieHttpClient();
				inputStream = connection.openStream(this.requestUrl, "Get", null, null, null, null);
				// A null stream means the request gave nothing. startBackgroundTask is still
				// called on the client, as it is on every later exit once the client exists.
				if(inputStream == null)
				{
					connection.startBackgroundTask();
					return false;
				}
				this.parser.parse(inputStream, null);
				int eventType = this.parser.next();
				
				// Event 1 ends the loop, and a first event of 1 skips it entirely. Every other
				// event is handled, and then the next one is pulled at the bottom.
				if (eventType != 1)
				{
					while(true)
					{
						try 
						{
							switch(eventType)
							{
								case 0:
									break;
								case 2:
									ProfileUpdater el = this;
									// Each opening tag is pushed, so the matching closing event
									// can pop it and text events can peek at the innermost name.
									el.tagStack.push(el.parser.getName());
									java.util.Hashtable atts = new Hashtable();
	
									// Attribute names are lowercased and null values dropped, so
									// lookups by ver, name and href ignore the case of the
									// attribute name.
									for(int i = 0; i < el.parser.getAttributeCount(); ++i)
										if(el.parser.getAttributeValue(i) != null)
											atts.put(el.parser.getAttributeName(i).toLowerCase(), el.parser.getAttributeValue(i));
										
									// A section starts only from section 0, so a result or user
									// tag nested inside nav does not switch sections; only the tag
									// that opened the section can end it.
									if (el.section == 0)
									{
										if (el.parser.getName().equalsIgnoreCase("result"))
										{
											el.section = 1;
										}
										else if (el.parser.getName().equalsIgnoreCase("sv"))
										{
											el.section = 2;
										}
										else if (el.parser.getName().equalsIgnoreCase("nav"))
										{
											el.section = 3;
										}
										else if (el.parser.getName().equalsIgnoreCase("av"))
										{
											el.section = 4;
										}
										else if (el.parser.getName().equalsIgnoreCase("user"))
										{
											el.section = 5;
										}
									}
									
									switch(el.section)
									{
										case 0:
											break;
										case 1:
	
											break;
										case 2:
	
											break;
										case 3:
										{
											final String tagName = el.parser.getName();
											final java.util.Hashtable attrs = atts;
											final ProfileUpdater target = el;
											// The navigation element only copies its ver attribute
											// into navigation.name and changes no state.
											if (tagName.equalsIgnoreCase("navigation") && target.parseState == 0)
											{
												if (attrs.containsKey("ver"))
												{
													target.navigation.name = attrs.get("ver").toString();
												}
												break;
											}
	
											if (tagName.equalsIgnoreCase("keywords") && target.parseState == 0)
											{
												target.parseState = 1;
												break;
											}
											
											// A tab opens state 2 and names the group at slot
											// groupCount. groupCount itself advances only when the
											// tab closes, so all tags inside fill the same slot.
											// Tabs beyond five are parsed but not stored.
											if (tagName.equalsIgnoreCase("tab") && target.parseState == 0)
											{
												target.parseState = 2;
												if (attrs.containsKey("name") && target.navigation.groupCount < 5)
												{
													target.navigation.groups[target.navigation.groupCount].name = attrs.get("name").toString();
												}
												break;
											}
											
											// A group inside a tab fills the entry at the group's
											// current size. size grows when the group closes, so
											// at most twenty entries are kept per tab.
											if (tagName.equalsIgnoreCase("group") && target.parseState == 2)
											{
												target.parseState = 3;
												if (target.navigation.groupCount < 5 && target.navigation.groups[target.navigation.groupCount].size < 20)
												{
													if (attrs.containsKey("name"))
													{
														target.navigation.groups[target.navigation.groupCount].entries[target.navigation.groups[target.navigation.groupCount].size].label = attrs.get("name").toString();
													}
													if (attrs.containsKey("href"))
													{
														target.navigation.groups[target.navigation.groupCount].entries[target.navigation.groups[target.navigation.groupCount].size].url = attrs.get("href").toString();
													}
												}
												break;
											}
					
											// A group inside more fills history.links at
											// history.count, with the same commit-on-close rule
											// and a limit of twenty.
											if (tagName.equalsIgnoreCase("group") && target.parseState == 4)
											{
												target.parseState = 5;
												if (target.navigation.groupCount < 5 && target.navigation.groups[target.navigation.groupCount].history.count < 20)
												{
													if (attrs.containsKey("name"))
													{
														target.navigation.groups[target.navigation.groupCount].history.links[target.navigation.groups[target.navigation.groupCount].history.count].label = attrs.get("name").toString();
													}
													if (attrs.containsKey("href"))
													{
														target.navigation.groups[target.navigation.groupCount].history.links[target.navigation.groups[target.navigation.groupCount].history.count].url = attrs.get("href").toString();
													}
												}
												break;
											}
										
											if (tagName.equalsIgnoreCase("more") && target.parseState == 2)
											{
												target.parseState = 4;
												break;
											}
											
											// Tags not handled above are children of the current
											// container. Each case writes name and href into the
											// slot at the current counter, and the matching
											// closing tag advances that counter.
											switch(el.parseState)
											{
												case 1:
													// Example: two title tags under keywords write slots
													// 0 and 1, because the first closing title raises
													// count from 0 to 1. After ten, further titles are
													// ignored.
													if (target.keywords.count < 10 && tagName.equalsIgnoreCase("title"))
													{
														if (attrs.containsKey("name"))
														{
															target.keywords.keywords[target.keywords.count] = attrs.get("name").toString();
														}
														if (attrs.containsKey("href"))
														{
															target.keywords.descriptions[target.keywords.count] = attrs.get("href").toString();
														}
													}
													break;
												case 2:
													// Links of a tab go into the parallel urls and
													// titles arrays at index, capped at ten per tab.
													if (target.navigation.groupCount < 5&&target.navigation.groups[target.navigation.groupCount].index < 10 && tagName.equalsIgnoreCase("link"))
													{
														if (attrs.containsKey("name"))
														{
															target.navigation.groups[target.navigation.groupCount].urls[target.navigation.groups[target.navigation.groupCount].index] = attrs.get("name").toString();
														}
														if (attrs.containsKey("href"))
														{
															target.navigation.groups[target.navigation.groupCount].titles[target.navigation.groups[target.navigation.groupCount].index] = attrs.get("href").toString();
														}
													}
													break;
												case 3:
													// Links of a group go into the current entry's
													// labels and values, up to ten per entry.
													if (target.navigation.groupCount < 5 && target.navigation.groups[target.navigation.groupCount].size < 20 && target.navigation.groups[target.navigation.groupCount].entries[target.navigation.groups[target.navigation.groupCount].size].count < 10 && tagName.equalsIgnoreCase("link"))
													{
														if (attrs.containsKey("name"))
														{
															target.navigation.groups[target.navigation.groupCount].entries[target.navigation.groups[target.navigation.groupCount].size].labels[target.navigation.groups[target.navigation.groupCount].entries[target.navigation.groups[target.navigation.groupCount].size].count] = attrs.get("name").toString();
														}
														if (attrs.containsKey("href"))
														{
															target.navigation.groups[target.navigation.groupCount].entries[target.navigation.groups[target.navigation.groupCount].size].values[target.navigation.groups[target.navigation.groupCount].entries[target.navigation.groups[target.navigation.groupCount].size].count] = attrs.get("href").toString();
														}
													}
													break;
												case 4:
													// An extra tag under more sets the history's title
													// and url; repeating it overwrites them.
													if (target.navigation.groupCount < 5 && tagName.equalsIgnoreCase("extra"))
													{
														if (attrs.containsKey("name"))
														{
															target.navigation.groups[target.navigation.groupCount].history.title = attrs.get("name").toString();
														}
														if (attrs.containsKey("href"))
														{
															target.navigation.groups[target.navigation.groupCount].history.url = attrs.get("href").toString();
														}
													}
													break;
												case 5:
													// Links of a group under more go into the current
													// history link's labels and values, up to ten.
													if (target.navigation.groupCount < 5 && target.navigation.groups[target.navigation.groupCount].history.count < 20 && target.navigation.groups[target.navigation.groupCount].history.links[target.navigation.groups[target.navigation.groupCount].history.count].count < 10 && tagName.equalsIgnoreCase("link"))
													{
														if (attrs.containsKey("name"))
														{
															target.navigation.groups[target.navigation.groupCount].history.links[target.navigation.groups[target.navigation.groupCount].history.count].labels[target.navigation.groups[target.navigation.groupCount].history.links[target.navigation.groups[target.navigation.groupCount].history.count].count] = attrs.get("name").toString();
														}
														if (attrs.containsKey("href"))
														{
															target.navigation.groups[target.navigation.groupCount].history.links[target.navigation.groups[target.navigation.groupCount].history.count].values[target.navigation.groups[target.navigation.groupCount].history.links[target.navigation.groups[target.navigation.groupCount].history.count].count] = attrs.get("href").toString();
														}
													}
													break;
											}
											break;
										}
										case 4:
	
											break;
										case 5:
	
											break;
									}							   
									break;
								case 3:
									el = this;
									// Pops the tag opened most recently; the name is taken from
									// the stack, not from the parser.
									final String tag = el.tagStack.pop().toString();
									// The closing tag that matches the current section ends it and
									// returns to section 0.
									if ((el.section == 1 && tag.equalsIgnoreCase("result")) ||
										(el.section == 2 && tag.equalsIgnoreCase("sv")) ||
										(el.section == 3 && tag.equalsIgnoreCase("nav")) ||
										(el.section == 4 && tag.equalsIgnoreCase("av")) ||
										(el.section == 5 && tag.equalsIgnoreCase("user")))
									{
										el.section = 0;
									}
									else
									{
										switch(el.section)
										{
											case 1:
	
												break;
											case 2:
	
												break;
											case 3:
											{
												final String tagName = tag;
												final ProfileUpdater target = el;
												switch(el.parseState)
												{
													case 1:
														if (tagName.equalsIgnoreCase("keywords"))
														{
															target.parseState = 0;
															break;
														}
														
														if (tagName.equalsIgnoreCase("title"))
														{
															if (target.keywords.count < 10)
															{
																// Closing a title commits the slot written when it
																// opened.
																target.keywords.count++;
															}
														}											
														break;
													case 2:
														// Closing a tab returns to idle and commits the
														// group slot, so later tabs move to the next slot,
														// up to five.
														if (tagName.equalsIgnoreCase("tab"))
														{
															target.parseState = 0;
															if (target.navigation.groupCount < 5)
		                                                    {
																target.navigation.groupCount++;
		                                                    }
		                                                    break;
														}
			                                            
														if (tagName.equalsIgnoreCase("link") && target.navigation.groupCount < 5 && target.navigation.groups[target.navigation.groupCount].index < 10)
		                                                {
															target.navigation.groups[target.navigation.groupCount].index++;
		                                                }	           
		                                                break;
	
													case 3:
														// Closing a group commits its entry and goes back to
														// the tab state 2.
														if (tagName.equalsIgnoreCase("group"))
		                                                {
		                                                    if (target.navigation.groups[target.navigation.groupCount].size < 20)
		                                                    {
		                                                        target.navigation.groups[target.navigation.groupCount].size++;
		                                                    }
		                                                    target.parseState = 2;
		                                                    break;
		                                                }
		                                                if (tagName.equalsIgnoreCase("link") && target.navigation.groups[target.navigation.groupCount].size < 20 && target.navigation.groups[target.navigation.groupCount].entries[target.navigation.groups[target.navigation.groupCount].size].count < 10)
		                                                {
		                                                    target.navigation.groups[target.navigation.groupCount].entries[target.navigation.groups[target.navigation.groupCount].size].count++;
		                                                }
		                                                break;
	
													case 4:
														// Closing more returns to the tab state, so later
														// groups count as tab groups again.
														if (tagName.equalsIgnoreCase("more"))
														{
															target.parseState = 2;
														}	           
														break;
													case 5:
														// Closing a group under more commits its history
														// link and returns to state 4.
														if (tagName.equalsIgnoreCase("group"))
                                                		{
															target.parseState = 4;
															if (target.navigation.groups[target.navigation.groupCount].history.count < 20)
                                                        	{
																target.navigation.groups[target.navigation.groupCount].history.count++;
                                                        	}
                                                        	break;
                                                		}                                 
                                                		if (tagName.equalsIgnoreCase("link") && target.navigation.groups[target.navigation.groupCount].history.links[target.navigation.groups[target.navigation.groupCount].history.count].count < 10)
                                                		{
															target.navigation.groups[target.navigation.groupCount].history.links[target.navigation.groups[target.navigation.groupCount].history.count].count++;
                                                		}
                                                		break;
												}								   
												
												break;
											}
											case 4:
	
												break;
											case 5:
	
												break;
										}
									}	
									
									break;
								case 4:
									// Text is normalized before use, and empty results are
									// ignored.
									String txt = this.parser.getText();
									if(txt != null && txt.length() > 0)
									{
										StringBuffer sb;
										boolean appended;

										// drop line breaks and collapse runs of spaces
										sb = new StringBuffer();
										char[] c = txt.toCharArray();
										appended = false;
										for(int i = 0; i < c.length; i++)
										{
											if (c[i] != '\r' && c[i] != '\n')
											{
												// Skips a space only when the previous character
												// kept or skipped was a space, which collapses runs
												// to one. Line breaks are dropped without touching
												// the flag, so a followed by a line break and b
												// becomes ab. Two spaces, a, a line break, two
												// spaces, b and a space become space a space b
												// space, which the trim below turns into a b.
												if(c[i] == ' ' && (c[i] != ' ' || appended))
												{
													;
												} else
												{
													sb.append(c[i]);
												}
												if(c[i] == ' ')
												{
													appended = true;
												} else
												{
													appended = false;
												}
											}
										}
										
										txt = sb.toString().trim();
										if (txt != null && txt.length() > 0)
										{
											final String value = txt;
											el = this;
											if (el.section == 1)
											{
												final String lastTag = el.tagStack.peek().toString();
												
												if (lastTag.equalsIgnoreCase("result"))
												{
													value.equalsIgnoreCase("1");
												}
											}
											else if (el.section == 2)
	                            			{
	                                			// Text is routed by section to a handler, which uses
	                                			// the innermost open tag from tagStack to pick the
	                                			// field.
	                                			el.handleSvText(value);
	                            			}
	                            			else if (el.section == 3)
	                            			{
	                                			el.handleNavText(value);
	                            			}
			                            	else if (el.section == 4)
			                            	{
			                                	el.handleAvText(value);
			                            	}
			                            	else if (el.section == 5)
			                            	{
			                                	el.handleUserText(value);
			                            	}
										} 
									}
									break;
								default:
									break;
							}
							eventType = this.parser.next();
						}
						catch(Exception ex)
						{
							final String error = ex.getMessage();
							// A parse error whose message contains &nbsp; after its first
							// character is skipped. eventType -1 matches the default case, so the
							// next pass only pulls the following event.
							if(error != null && error.indexOf("&nbsp;") > 0)
							{
								eventType = -1;
								continue;
							}
							// Any other error aborts the parse with a failure result.
							connection.startBackgroundTask();
							return false;
						}
						if(eventType == 1)
							break;
					}
				}										
			}
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			connection.startBackgroundTask();
			return false;
		}
		// Reached after the end event; the client gets startBackgroundTask here too before success
		// is reported.
		connection.startBackgroundTask();
		return true;
	}
	
	/**
	 * Fills the sv offer. Non-numeric result text leaves index unchanged, and launch_data and
	 * version texts are accepted without storing anything.
	 */
	private void handleSvText(String value)
	{
		final ProfileUpdater el1 = this;
		final String lastTag = el1.tagStack.peek().toString();
		if (lastTag.equalsIgnoreCase("result"))
		{
			try
			{
				result.index = Integer.parseInt(value);
			}
			catch(Exception ex)
			{
				return;
			}
		}
		else if (lastTag.equalsIgnoreCase("msg"))
		{
			result.title = value;
		}
		else if (lastTag.equalsIgnoreCase("url"))
		{
			result.url = value;
		}
		else if (lastTag.equalsIgnoreCase("launch_data"))
		{
		}
		else if (lastTag.equalsIgnoreCase("version"))
		{
		}
		else if (lastTag.equalsIgnoreCase("desc"))
		{
			result.description = value;
		}
	}
	
	private void handleNavText(String value)
	{
		final ProfileUpdater el1 = this;
		final String lastTag = el1.tagStack.peek().toString();
		switch(el1.parseState)
		{
			case 0:
				if (lastTag.equalsIgnoreCase("result"))
				{
					try
					{
						Integer.parseInt(value);
					}
					catch(Exception ex)
					{
					}
				}
				break;
		}
	}
	
	/**
	 * Stores av details: the numeric result goes in resultValue, and the url and version texts go
	 * in the public fields of the same names. A bad number leaves resultValue as it was.
	 */
	private void handleAvText(String value)
	{
		final ProfileUpdater el1 = this;
		final String lastTag = el1.tagStack.peek().toString();
		if (lastTag.equalsIgnoreCase("result"))
		{
			try
			{
				resultValue = Integer.parseInt(value);
			}
			catch(Exception ex)
			{
				return;
			}
		}
		else if (lastTag.equalsIgnoreCase("url"))
		{
			this.url = value;
		}
		else if (lastTag.equalsIgnoreCase("version"))
		{
			this.version = value;
		}
	}
	
	/**
	 * Depends on order within user: result must come before msg. If resultCode is still -1, or
	 * otherwise not positive, when msg arrives, that code is copied to messageCode and the msg
	 * text is ignored. For example, result 3 then msg 42 gives messageCode 42, while msg 42 alone
	 * gives -1.
	 */
	private void handleUserText(String value)
	{
		final ProfileUpdater el1 = this;
		final String lastTag = el1.tagStack.peek().toString();
		if (lastTag.equalsIgnoreCase("msg"))
		{
			if (this.resultCode <= 0)
			{
				messageCode = this.resultCode;
				return;
			}
			
			try
			{
				messageCode = Integer.parseInt(value);
			}
			catch(Exception ex)
			{
				return;
			}
		}
		else if(lastTag.equalsIgnoreCase("result"))
		{
			try
			{
				this.resultCode = Integer.parseInt(value);
			}
			catch(Exception ex)
			{
				return;
			}
		}
	}
	
	
	private InputStream inputStream;
	private CookieHttpClient connection;
	/**
	 * Pull parser bound to the response stream in parseProfile.
	 */
	private XmlParser parser = new XmlParser();
	/**
	 * Names of open tags, innermost on top; the text handlers peek at it to decide which field the
	 * text belongs to.
	 */
	private Stack tagStack = new Stack();
}
