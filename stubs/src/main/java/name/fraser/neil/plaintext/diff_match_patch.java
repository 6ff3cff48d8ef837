/* Stand-in adapter for name.fraser.neil.plaintext.diff_match_patch, handing on to org.bitbucket.cowwoc:diff-match-patch 1.2. */
package name.fraser.neil.plaintext;

import java.util.Collections;
import java.util.LinkedList;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

public class diff_match_patch
{
    /** One edit: the library's Diff under this package's name. */
    public static class Diff extends DiffMatchPatch.Diff
    {
        /**
         * Takes the cowwoc library's DiffMatchPatch.Operation, unlike the public diff_match_patch,
         * whose Diff takes the Operation enum nested in diff_match_patch.
         */
        public Diff(DiffMatchPatch.Operation aOperation, String aText)
        {
            super(aOperation, aText);
        }
    }

    private final DiffMatchPatch mDmp = new DiffMatchPatch();

    public LinkedList<Diff> diff_main(String aText1, String aText2, boolean aCheckLines)
    {
        return wrap(mDmp.diffMain(aText1, aText2, aCheckLines));
    }

    public void diff_cleanupSemantic(LinkedList<Diff> aDiffs)
    {
        final LinkedList<DiffMatchPatch.Diff> diffs = new LinkedList<DiffMatchPatch.Diff>(aDiffs);
        mDmp.diffCleanupSemantic(diffs);
        aDiffs.clear();
        aDiffs.addAll(wrap(diffs));
    }

    public String diff_prettyHtml(LinkedList<Diff> aDiffs)
    {
        return mDmp.diffPrettyHtml(Collections.<DiffMatchPatch.Diff>unmodifiableList(aDiffs));
    }

    private static LinkedList<Diff> wrap(LinkedList<DiffMatchPatch.Diff> aDiffs)
    {
        final LinkedList<Diff> result = new LinkedList<Diff>();
        for (DiffMatchPatch.Diff d : aDiffs)
        {
            result.add(d instanceof Diff ? (Diff)d : new Diff(d.operation, d.text));
        }
        return result;
    }
}
