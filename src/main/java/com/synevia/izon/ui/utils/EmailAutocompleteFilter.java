/*
 * Adapts a list of previously entered email addresses for an autocomplete field and supplies a
 * filter that rebuilds the shown suggestions as the user types. The constructor extracts lowercase
 * copies of each address and of its domain part. Typed text without '@' is matched against whole
 * stored addresses; typed text with '@' is matched first against stored domains and then against a
 * fixed list of common domains. Each filtering pass builds a fresh list, and publishing replaces
 * the adapter's contents only when that list is non-empty.
 */
package com.synevia.izon.ui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Email autocomplete class to filter user previously entered emails and common email domains
 */
public class EmailAutocompleteFilter extends ArrayAdapter<String> {
    /**
     * items is the same list given to the adapter's superclass, and getView reads each row from
     * it.
     */
    private ArrayList<String> items, suggestions;
    /**
     * Lowercased copies built once at construction, so later changes to items do not update them.
     * A domain appears once for each address that uses it.
     */
    private ArrayList<String> userDomains, userEmails;
    private int viewResourceId;

    /**
     * Fixed fallback domains, scanned in this order after the user's own domains, so earlier
     * entries win when the four-suggestion limit is reached.
     */
    private final String[] builtInDomains = {
            "@gmail.com", "@yahoo.com", "@hotmail.com", "@aol.com", "@comcast.net", "@me.com", "@msn.com",
            "@live.com", "@sbcglobal.net", "@ymail.com", "@att.net", "@mac.com", "@cox.net", "@verizon.net",
            "@hotmail.co.uk", "@bellsouth.net", "@rocketmail.com", "@aim.com", "@yahoo.co.uk",
            "@earthlink.net", "@charter.net", "@optonline.net", "@shaw.ca", "@yahoo.ca",
            "@googlemail.com", "@mail.com", "@qq.com", "@btinternet.com", "@mail.ru", "@live.co.uk",
            "@naver.com", "@rogers.com", "@juno.com", "@yahoo.com.tw", "@live.ca", "@walla.com",
            "@163.com", "@roadrunner.com", "@telus.net", "@embarqmail.com", "@hotmail.fr",
            "@pacbell.net", "@sky.com", "@sympatico.ca", "@cfl.rr.com", "@tampabay.rr.com",
            "@q.com", "@yahoo.co.in", "@yahoo.fr", "@hotmail.ca", "@windstream.net", "@hotmail.it",
            "@web.de", "@asu.edu", "@gmx.de", "@gmx.com", "@insightbb.com", "@netscape.net",
            "@icloud.com", "@frontier.com", "@126.com", "@hanmail.net", "@suddenlink.net",
            "@netzero.net", "@mindspring.com", "@ail.com", "@windowslive.com", "@netzero.com",
            "@yahoo.com.hk", "@yandex.ru", "@mchsi.com", "@cableone.net", "@yahoo.com.cn",
            "@yahoo.es", "@yahoo.com.br", "@cornell.edu", "@ucla.edu", "@us.army.mil", "@excite.com",
            "@ntlworld.com", "@usc.edu", "@nate.com", "@outlook.com", "@nc.rr.com", "@prodigy.net",
            "@wi.rr.com", "@videotron.ca", "@yahoo.it", "@yahoo.com.au", "@umich.edu",
            "@ameritech.net", "@libero.it", "@yahoo.de", "@rochester.rr.com", "@cs.com",
            "@frontiernet.net", "@swbell.net", "@msu.edu", "@ptd.net", "@proxymail.facebook.com",
            "@hotmail.es", "@austin.rr.com", "@nyu.edu", "@sina.com", "@centurytel.net", "@usa.net",
            "@nycap.rr.com", "@uci.edu", "@hotmail.de", "@yahoo.com.sg", "@email.arizona.edu",
            "@yahoo.com.mx", "@ufl.edu", "@bigpond.com", "@unlv.nevada.edu", "@yahoo.cn", "@ca.rr.com",
            "@google.com", "@yahoo.co.id", "@inbox.com", "@fuse.net", "@hawaii.rr.com", "@talktalk.net",
            "@gmx.net", "@walla.co.il", "@ucdavis.edu", "@carolina.rr.com", "@comcast.com",
            "@live.fr", "@blueyonder.co.uk", "@live.cn", "@cogeco.ca", "@abv.bg", "@tds.net",
            "@centurylink.net", "@yahoo.com.vn", "@uol.com.br", "@osu.edu", "@san.rr.com", "@rcn.com",
            "@umn.edu", "@live.nl", "@live.com.au", "@tx.rr.com", "@eircom.net", "@sasktel.net",
            "@post.harvard.edu", "@snet.net", "@wowway.com", "@live.it", "@hoteltonight.com",
            "@att.com", "@vt.edu", "@rambler.ru", "@temple.edu", "@cinci.rr.com"};

    public EmailAutocompleteFilter(Context context, int viewResourceId, ArrayList<String> items) {
        super(context, viewResourceId, items);
        this.items = items;
        this.suggestions = new ArrayList<>();
        this.viewResourceId = viewResourceId;

        this.userEmails = new ArrayList<>();
        this.userDomains = new ArrayList<>();
        for (String email: items) {
            if (email != null && email.indexOf("@") != -1) {
                this.userEmails.add(email.toLowerCase());
                String domain = email.substring(email.indexOf("@"));
                this.userDomains.add(domain.toLowerCase());
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View suggestionView = convertView;

        // Reuses a recycled row when one is given and inflates the row layout otherwise. The
        // layout root must be a TextView, since it is cast directly.
        if (suggestionView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            suggestionView = vi.inflate(viewResourceId, null);
        }

        String suggestion = items.get(position);
        if (suggestion != null) {
            TextView suggestionNameLabel = (TextView) suggestionView;
            if (suggestionNameLabel != null) {
                suggestionNameLabel.setText(suggestion);
            }
        }

        return suggestionView;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    /**
     * Custom filter for auto-complete
     */
    Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // Each result is already the full address string, so choosing a suggestion inserts it
            // as is.
            return (String) (resultValue);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Each pass fills its own list, so a pass never changes the list that an earlier one
            // is publishing.
            final ArrayList<String> suggestions = new ArrayList<>();

            FilterResults filterResults;
            if (constraint != null) {
                String enteredString = constraint.toString();
                if (enteredString == null || enteredString.indexOf("@") == -1) {
                    //Entered string does not contain '@'
                    //so suggest from among the entered emails that match
                    filterResults = new FilterResults();
                    if (enteredString != null) {
                        for (String userEmail : userEmails) {
                            if (userEmail.startsWith(enteredString.toLowerCase())) suggestions.add(userEmail);
                        }
                    }

                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                    return filterResults;
                }
                else {
                    //Check for matching user-entered domains
                    enteredString = enteredString.toLowerCase();
                    // The text is split at its first '@': "bob@g" gives the user part "bob" and
                    // the domain prefix "@g". Each suggestion joins the user part to a full domain
                    // that starts with that prefix.
                    String enteredDomain = enteredString.substring(enteredString.indexOf("@"));
                    String userString = "";
                    try {
                        userString = enteredString.substring(0, enteredString.indexOf("@"));
                    } catch (Exception e) {}

                    //Give priority to user-entered domains
                    for(String domain: userDomains) {
                        if (domain.toLowerCase().startsWith(enteredDomain)) {
                            String newSuggestion = userString + domain;
                            if (!suggestions.contains(newSuggestion)) suggestions.add(newSuggestion);
                        }
                    }

                    for(String builtInDomain: builtInDomains) {
                        if (suggestions.size() >= 4) break; //Limit to max 4 suggestions
                        if(builtInDomain.toLowerCase().startsWith(enteredDomain)) {
                            String newSuggestion = userString + builtInDomain;
                            if (!suggestions.contains(newSuggestion)) suggestions.add(newSuggestion);
                        }
                    }
                }

                filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
            }
            else {
                // A null constraint yields a count of zero, so publishResults keeps whatever list
                // is currently shown.
                filterResults = new FilterResults();  //Do not perform string filtering
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Empty results leave the previous suggestions in place rather than clearing them.
            // Otherwise the adapter's contents are replaced and listeners are notified.
            if(results != null && results.count > 0) {
                ArrayList<String> filteredList = (ArrayList<String>) results.values;
                clear();
                for (String c: filteredList) {
                    add(c);
                }
                notifyDataSetChanged();
            }
        }
    };

}
