/*
 * Renders a resolved expression as an XML comment and attaches it to the document being built. run
 * reads the current node from the environment stack, resolves value, and turns the result into
 * text according to its runtime type. The result goes under that node, or to the environment when
 * there is none. Any failure while resolving or formatting becomes the comment's text rather than
 * an exception.
 */
package melmevan.print.core.element;

import melmevan.print.core.Environnement;
import melmevan.print.core.NodeChild;
import melmevan.print.core.Rule;
import melmevan.print.core.RuleException;
import melmevan.print.core.acte.ListActe;
import melmevan.table.Table;
import melmevan.util.GroupData;
import melmevan.util.ListGroupData;
import melmevan.util.StringUtils;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Comment;
import org.w3c.dom.Node;

public class Comment_ implements NodeChild {

    @Override
    public List<Rule> getList() {
        return Collections.emptyList();
    }

    public String value = "";

    /**
     * @return the value
     */
    public final String getValue() {
        return this.value;
    }

    /**
     * @param value_ the value to set
     */
    public final void setValue(final String value_) {
        this.value = value_;
    }

    @Override
    public void run(final Environnement environnement) throws RuleException {
        final Node nd = environnement.getStack().currentNode();
        Object obj;
        // The type checks below are independent ifs, not else-ifs, so a later match overwrites an
        // earlier one.
        String str = "";
        try {
            obj = environnement.resolveValue(this.value);
            if (obj instanceof GroupData) {
                str = _groupeData2Str(obj);
            }
            if (obj instanceof Table<?>) {
                str = ((Table<?>) obj).toStr();
            }
            // Each record goes on its own line, after a leading newline.
            if (obj instanceof ListGroupData) {
                final StringBuilder sb = new StringBuilder();
                sb.append("\n");
                for (final GroupData gd : (ListGroupData) obj) {
                    sb.append(this._groupeData2Str(gd));
                    sb.append("\n");
                }
                str = sb.toString();
            }
            // Produces numbered blocks with tab-indented records, e.g. two actes give
            // "\nPrestation 1:\n\t...\nPrestation 2:\n\t...\n".
            if (obj instanceof ListActe) {
                final StringBuilder sb = new StringBuilder();
                sb.append("\n");
                int i = 1;
                for (final ListGroupData acte : (ListActe) obj) {
                    sb.append("Prestation ");
                    sb.append(i);
                    sb.append(":\n");
                    for (final GroupData gd : acte) {
                        sb.append("\t");
                        sb.append(this._groupeData2Str(gd));
                        sb.append("\n");
                    }
                    i++;
                }
                str = sb.toString();
            }
            if (obj instanceof String) {
                str = (String) obj;
            }
            // Falls back to a generic conversion when no branch matched or a branch produced empty
            // text, including an empty String result.
            if (StringUtils.isEmpty(str)) {
                str = StringUtils.cast(obj);
            }
        } catch (final Exception e) {
            str = new StringBuilder("Erreur Comment:").append(e.getMessage()).toString();
        }

        final Comment comment = environnement.createComment(str);
        // With no current node, the comment is kept at environment level instead of in the tree.
        if (nd != null) {
            nd.appendChild(comment);
        } else {
            environnement.addComment(comment);
        }
    }

    /**
     * Casts without checking; a non-GroupData argument throws ClassCastException, which run
     * catches.
     */
    public String _groupeData2Str(final Object obj) {
        final GroupData rec = (GroupData) obj;
        return rec.convertToByteArray().convertToString();
    }

    @Override
    public String toString() {
        return "Comment [value=" + this.value + "]";
    }

    @Override
    public String getID() {
        return getClass().getSimpleName();
    }
}
