/*
 * Supplies the code and descriptif variables for card error messages. The static block registers
 * the class with BindingErrorVariable, so replaceVariable resolves those names through the
 * @ErrorVariable getters. composeLibelle builds the final label from an ErrorDefinition.
 */
package melmevan.lecteur.carte.constante;

import melmevan.constant.error.DefaultErrorParser;
import melmevan.error.IErrorParser;
import melmevan.error.IReplaceErrorStrategy;
import melmevan.error.annotation.ErrorVariable;
import melmevan.error.binding.BindingErrorVariable;
import melmevan.error.structure.ErrorDefinition;
import melmevan.util.StringUtils;

public class ErrorReplaceCarte implements IReplaceErrorStrategy {
    public String code;
    public String descriptif;
    
    static {
        BindingErrorVariable.register(ErrorReplaceCarte.class);
    }
    
    @ErrorVariable(name="code")
    public String getCode() {
        return code;
    }

    /**
     * The value is written as lowercase hex and left-padded to 4 digits, or to 8 digits when it
     * exceeds 0xffff. For example, 0x6A82 gives "0x6a82" and 0x12345 gives "0x00012345".
     */
    public void setCode(int code) {
        int length = 4;
        if (code > 0x00ffff)
            length = 8;
        this.code = "0x" + StringUtils.lpad(Integer.toHexString(code), length, "0");
    }
    
    
    /**
     * Stored as given with no prefix added, so callers include "0x" themselves when they want it.
     */
    public void setCode(String code) {
        this.code = code;
    }

    @ErrorVariable(name="descriptif")
    public String getDescriptif() {
        return descriptif;
    }

    public void setDescriptif(String descriptif) {
        this.descriptif = descriptif;
    }

    @Override
    public String replaceVariable(String varName) {
        return BindingErrorVariable.invokeString(this, varName);
    }

    @Override
    public String composeLibelle(ErrorDefinition errdef) {
        // A null definition yields an empty label; otherwise libelle1 "A" with libelle2 "B" gives
        // "A (B)".
        String message = "";
        if (errdef != null) {
            message = errdef.getLibelle1();
            if (!StringUtils.isEmpty(errdef.getLibelle2()))
                message += " (" + errdef.getLibelle2() + ")";
        }
        return message;
    }

    @Override
    public IErrorParser getErrorParser() {
        return new DefaultErrorParser();
    }

}
