/*
 * Builds a two-column Name/Value table by looking up, for each row of the table resolved from
 * arg2, a value in the line resolved from arg1. It returns null unless both types match.
 */
package melmevan.print.core.fonction;

import melmevan.print.core.Environnement;
import melmevan.print.core.IFonction;
import melmevan.table.ILigne;
import melmevan.table.Table;
import melmevan.table.TableLocal;
import melmevan.util.StringUtils;

public class TableNameValue implements IFonction {

    @Override
    public Object run(final Environnement environnement, final melmevan.print.core.IFonction.FonctionMap param) throws Exception {

        final String arg1 = param.get("arg1");
        final String arg2 = param.get("arg2");
        final String arg3 = param.get("arg3");
        final Object o1 = environnement.resolveValue(arg1);
        final Object o2 = environnement.resolveValue(arg2);
        if (o1 instanceof ILigne<?> && o2 instanceof Table<?>) {
            final TableLocal local = new TableLocal("Name", "Value");
            Table<?> tablecol = (Table<?>) o2;

            // An empty arg3 selects column 0; otherwise arg3 names the column whose cells give the
            // row names.
            int indexCol = StringUtils.isEmpty(arg3) ? 0 : tablecol.indexOfEntete(arg3);
            boolean replaceCol = "Replace".equals(arg3);
            for (final ILigne<?> l : tablecol) {
                String nomCol = l.getValueString(indexCol);
                String replace = nomCol;
                // With arg3 "Replace", column 0 gives the lookup key and the Replace cell the
                // shown name, falling back to the key when empty; row ("amount","Total") gives
                // Name "Total" and Value from "amount".
                if (replaceCol) {
                    nomCol = l.getValueString(0);
                    if (StringUtils.isEmpty(replace)) {
                        replace = nomCol;
                    }
                }
                local.createLine(replace, ((ILigne<?>) o1).getValueString(nomCol));
            }
            return local;

        }
        return null;
    }

}
