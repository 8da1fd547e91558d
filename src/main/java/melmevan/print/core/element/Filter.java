/*
 * A named rule that narrows a record stored on the environment stack under name. call returns a
 * new list holding only the groups whose group name equals index. For a table it returns an index
 * keyed on the index column, but only when the requested type is TypeV.index. When list is true,
 * each multi-valued cell is first expanded into one line per value. Every other case returns null.
 */
package melmevan.print.core.element;

import melmevan.print.core.Environnement;
import melmevan.print.core.NameRule;
import melmevan.print.core.Rule;
import melmevan.print.core.Valeur;
import melmevan.print.core.enums.TypeV;
import melmevan.table.ILigne;
import melmevan.table.Table;
import melmevan.table.TableLocal;
import melmevan.table.index.LigneIndexTable;
import melmevan.util.GroupData;
import melmevan.util.ListGroupData;
import melmevan.util.StringUtils;

import java.util.Collections;
import java.util.List;

public class Filter implements NameRule {

    @Override
    public List<Rule> getList() {
        return Collections.emptyList();
    }

    /**
     * name is the stack key, index is a group name or column header, and list is parsed as a
     * boolean flag.
     */
    public String name = "";
    public String index = "";
    public String filterValue = "";
    public String list = "";

    /**
     * @return the name
     */
    @Override
    public final String getName() {
        return this.name;
    }

    /**
     * @param name_ the name to set
     */
    public final void setName(final String name_) {
        this.name = name_;
    }

    /**
     * @return the index
     */
    public final String getIndex() {
        return this.index;
    }

    /**
     * @param index_ the index to set
     */
    public final void setIndex(final String index_) {
        this.index = index_;
    }

    /**
     * @param list_ the list to set
     */
    public final void setList(final String list_) {
        this.list = list_;
    }

    public final void setValue(final String val) {
        this.filterValue = val;
    }

    @Override
    public void run(final Environnement environnement) {
        System.err.println("TODO");
    }

    public Object call(final Environnement environnement, final TypeV typeV) {
        // An unknown name makes call return null.
        final Valeur valeur = environnement.getStack().getRec(this.name);
        if (valeur != null) {
            Object o = valeur.getValue();
            if (o instanceof ListGroupData) {
                final ListGroupData lgd = (ListGroupData) o;
                final ListGroupData newlgd = new ListGroupData();
                for (final GroupData gd : lgd) {
                    // Matching is exact, and the source list is never modified; if no group
                    // matches, an empty list is returned.
                    if (this.index.equals(gd.groupName)) {
                        newlgd.add(gd);
                    }
                }
                return newlgd;
            }
            if (o instanceof Table<?>) {
                // For tables, only the index type yields a result; any other type falls through to
                // null.
                if (typeV == TypeV.index) {
                    if (StringUtils.parseBoolean(this.list)) {
                        // one line per value of a multi-valued index cell
                        Table<?> table = (Table<?>) o;
                        TableLocal local = new TableLocal(table.getEntetes());
                        for (final ILigne<?> ligne : table.getLignes()) {
                            // Splits on '-', ',' or '+'; a cell "A,B-C" yields three lines created
                            // from the same source line, with index set to "A", "B" and "C".
                            for (String split : ligne.getValueString(this.index).split("[-,+]")) {
                                ILigne<?> l = local.createLine(ligne.getLigne());
                                l.setValueString(this.index, split);
                            }
                        }
                        o = local;
                    }
                    // Built over the expanded table when list is true, otherwise over the stored
                    // table.
                    return new LigneIndexTable((Table<?>) o, this.index);
                } else if (typeV == TypeV.ligne) {
                }
            }
        }
        return null;
    }


    @Override
    public String toString() {
        return "Table [name=" + this.name + ", " + "index=" + this.index + "]";
    }

    @Override
    public String getID() {
        return getClass().getSimpleName();
    }
}
