/*
 * Holds a named profile of up to five ListState groups and serialises it with DataOutputStream
 * into the record "navlink.profile"; load reads such a record back. Reads and writes must stay in
 * the same order: profile name, group count, then for each group its name, index and that many
 * url/title pairs, the history count with each link's label, url and label/value pairs, and
 * finally the history title and url. Nulls are written as empty strings, and load trims every
 * string except the profile and group names, so a saved null comes back as an empty string.
 */
package unnamed;

import com.pellanex.xbrowser.WebUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class NavProfile
{
    public String name;
    public int groupCount;
    public ListState groups[];

    /**
     * Every ListState slot is created up front so load can fill groups by position, while
     * groupCount says how many are in use.
     */
    public NavProfile()
    {
        name = null;
        groupCount = 0;
        groups = new ListState[5];
        for (int i = 0; i < groups.length; i++)
            groups[i] = new ListState(this);

    }

    public final void save()
    {
        // Nothing is written for a zero or negative group count. Write failures are printed and
        // swallowed, so callers get no signal.
        if (groupCount <= 0)
            return;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(out);
            // DataOutputStream.writeUTF throws on null, so each nullable string is swapped for an
            // empty one.
            dout.writeUTF(null != name ? ((String) (name)) : "");
            dout.writeInt(groupCount);
            for (int g = 0; g < groupCount; g++)
            {
                dout.writeUTF(null != groups[g].name ? ((String) (groups[g].name)) : "");
                // index doubles as the number of url/title pairs stored for this group.
                dout.writeInt(groups[g].index);
                for (int e = 0; e < groups[g].index; e++)
                {
                    dout.writeUTF(null != groups[g].urls[e] ? ((String) (groups[g].urls[e])) : "");
                    dout.writeUTF(null != groups[g].titles[e] ? ((String) (groups[g].titles[e])) : "");
                }

                // Each history link carries its own pair count, nested inside the group record.
                dout.writeInt(groups[g].history.count);
                for (int p = 0; p < groups[g].history.count; p++)
                {
                    dout.writeUTF(null != groups[g].history.links[p].label ? ((String) (groups[g].history.links[p].label)) : "");
                    dout.writeUTF(null != groups[g].history.links[p].url ? ((String) (groups[g].history.links[p].url)) : "");
                    dout.writeInt(groups[g].history.links[p].count);
                    for (int ii = 0; ii < groups[g].history.links[p].count; ii++)
                    {
                        dout.writeUTF(null != groups[g].history.links[p].labels[ii] ? ((String) (groups[g].history.links[p].labels[ii])) : "");
                        dout.writeUTF(null != groups[g].history.links[p].values[ii] ? ((String) (groups[g].history.links[p].values[ii])) : "");
                    }

                }

                dout.writeUTF(null != groups[g].history.title ? ((String) (groups[g].history.title)) : "");
                dout.writeUTF(null != groups[g].history.url ? ((String) (groups[g].history.url)) : "");
            }

            WebUtils.writeRecord("navlink.profile", out.toByteArray(), true);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null both when no record exists and when parsing throws, for example on truncated
     * data or a group count above the five preallocated slots, so callers cannot tell the two
     * apart.
     */
    public static NavProfile load(String path)
    {
        try
        {
            byte buffer[] = WebUtils.readRecord(path, false);
            if (null == buffer)
            {
                return null;
            } else
            {
                NavProfile profile = new NavProfile();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
                // The profile and group names are read without trim, unlike every string after
                // them.
                profile.name = in.readUTF();
                profile.groupCount = in.readInt();
                for (int g = 0; g < profile.groupCount; g++)
                {
                    profile.groups[g].name = in.readUTF();
                    profile.groups[g].index = in.readInt();
                    for (int e = 0; e < profile.groups[g].index; e++)
                    {
                        profile.groups[g].urls[e] = in.readUTF().trim();
                        profile.groups[g].titles[e] = in.readUTF().trim();
                    }

                    profile.groups[g].history.count = in.readInt();
                    for (int p = 0; p < profile.groups[g].history.count; p++)
                    {
                        profile.groups[g].history.links[p].label = in.readUTF().trim();
                        profile.groups[g].history.links[p].url = in.readUTF().trim();
                        profile.groups[g].history.links[p].count = in.readInt();
                        for (int i = 0; i < profile.groups[g].history.links[p].count; i++)
                        {
                            profile.groups[g].history.links[p].labels[i] = in.readUTF().trim();
                            profile.groups[g].history.links[p].values[i] = in.readUTF().trim();
                        }

                    }

                    profile.groups[g].history.title = in.readUTF().trim();
                    profile.groups[g].history.url = in.readUTF().trim();
                }

                // Requests a collection once the parse buffers are no longer referenced.
                System.gc();
                return profile;
            }
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
