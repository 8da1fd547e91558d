/*
 * Holds the runtime state for rules that build an XML DOM document: a chain of frames holding
 * named variable values, a map of global parameters, registries of created elements, and node
 * definitions. run pushes a frame only for IStack rules; other rules are recorded in the current
 * frame's rule list. The rule then runs, and the matching pop happens in a finally block, so
 * pushes and pops stay paired. Failures become RuleException whose stack trace is rebuilt from the
 * frame chain. Values are read through "$name" or "$name:arg" lookups that walk from the current
 * frame up to the root. init, which the constructor calls, creates the document and the root frame
 * that every node and variable call relies on.
 */
package melmevan.print.core;

import melmevan.core.Console;
import melmevan.print.core.acte.ListActe;
import melmevan.print.core.element.Arg;
import melmevan.print.core.element.Defnode;
import melmevan.print.core.element.Filter;
import melmevan.print.core.element.Fonction;
import melmevan.print.core.element.Foreach;
import melmevan.print.core.element.Node_;
import melmevan.print.core.element.Param;
import melmevan.print.core.element.Parent;
import melmevan.print.core.element.Variable;
import melmevan.print.core.enums.TypeV;
import melmevan.print.core.enums.UpdateMode;
import melmevan.print.write.XMLCore;
import melmevan.service.IListManager;
import melmevan.service.ServiceManager;
import melmevan.table.Table;
import melmevan.util.ByteArray;
import melmevan.util.ListGroupData;
import melmevan.util.SSVUtil;
import melmevan.util.StringUtils;
import melmevan.util.fse.GroupeFseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Stack;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * L'environnement gère tout l'environnement au niveau des variables.
 * <p>
 * Il s'agit d'une pile d'environnement qui est modifiée à chaque execution
 * d'une règle.
 */
public class Environnement {

  /**
   * Two-level registry: element name, then key string, then element. registerNode fills it and
   * getNode reads it. init does not clear it.
   */
  HashMap<String, HashMap<String, Element>> mapTNode = new HashMap<String, HashMap<String, Element>>();

  /**
   * Global parameter values set by setParam; createParametreGlobal copies them into root-frame
   * variables.
   */
  HashMap<String, Object> map = new HashMap<String, Object>();

  HashMap<String, Element> mapElement = new HashMap<String, Element>();

  /**
   * init replaces this instance, so header, file and result settings applied before a later init
   * call are lost.
   */
  XMLCore xmlCore = new XMLCore();

  /**
   * Frames of IStack rules only; init puts the root frame at the bottom, and the top is always the
   * same object as stack.
   */
  Stack<StackEnv> lifo = new Stack<StackEnv>();

  /**
   * Global parameters are created in this frame, so getRec finds them from any frame.
   */
  private StackEnvRoot stackEnvRoot;

  /**
   * The current frame. init sets it to the root frame, then push and pop move it.
   */
  private StackEnv stack;

  private Document docXML;

  /**
   * Definitions keyed by name; registering the same name again replaces the earlier one.
   */
  HashMap<String, Defnode> lstDef = new HashMap<String, Defnode>();

  /**
   * When true, resolveValue throws on an unknown "$" variable; when false the unknown variable
   * resolves to "".
   */
  private boolean strict = true;

  public Environnement() {
    init();
  }

  public void fixEnteteXML(boolean fixEntete) {
    xmlCore.fixEnteteXML(fixEntete);
  }

  public void setFile(String configFile) {
    xmlCore.setFile(configFile);
  }

  public void setSaveResultat(ByteArray btResultat) {
    xmlCore.setSaveResultat(btResultat);
  }

  public Element getGlobalNode(String name) {
    return mapElement.get(name);

  }

  /**
   * Returns the element previously registered under this name, or null.
   */
  public Element registerGlobalNode(Element node, String name) {
    Element old = mapElement.put(name, node);
    return old;

  }

  public Element getNode(String name, String arg) {
    Element node = null;
    HashMap<String, Element> nodes = mapTNode.get(name);
    if (nodes != null) {
      node = nodes.get(arg);
    }
    return node;
  }

  /**
   * Overwrites any element already registered for the same name and key, and returns the node
   * passed in rather than the replaced one.
   */
  public Element registerNode(Element node, String name, String arg) {
    HashMap<String, Element> nodes = mapTNode.get(name);
    if (nodes == null) {
      nodes = new HashMap<String, Element>();
      mapTNode.put(name, nodes);
    }
    nodes.put(arg, node);
    return node;
  }

  /**
   * A newly created element is registered but not attached to any parent.
   */
  public Element getOrCreateNode(Document doc, String name, String arg) {
    Element node = getNode(name, arg);
    if (node == null) {
      node = doc.createElement(name);
      registerNode(node, name, arg);
    }
    return node;
  }

  public void setParam(String name, Object value) {
    map.put(name, value);
  }

  public Object get(String name) {
    return map.get(name);
  }

  /**
   * Resets only the writer, the document and the frame chain. Registries, global parameters and
   * definitions survive. Checked failures are rethrown unchecked.
   */
  public void init() {
    try {
      xmlCore = new XMLCore();
      docXML = xmlCore.newDocument();
      lifo = new Stack<StackEnv>();
      stackEnvRoot = new StackEnvRoot();
      lifo.push(stackEnvRoot);
      stack = stackEnvRoot;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Always returns 0. A RuntimeException from the rule is wrapped with the message "Rule:<id>
   * <message>". A RuleException passes through unchanged, and the pop still runs.
   */
  public int run(Rule rule) throws RuleException {
    try {
      push(rule);
      rule.run(this);
    } catch (RuntimeException runtimeException) {
  	  String id = rule != null ? rule.getID() : "Null";
      RuleException re = new RuleException(new StringBuilder("Rule:").append(id)
          .append(" ").append(runtimeException.getMessage()).toString(),
          runtimeException);
      // Built before the finally pop, so the trace still includes the frame of the failing rule.
      re.setStackTrace(createStackTraces());
      throw re;
    } finally {
      pop(rule);
    }
    return 0;
  }

  /**
   * The mismatch check only prints to stderr and pops anyway, so callers must pop rules in exact
   * reverse order of their pushes.
   */
  public void pop(Rule rule) {
    if (!useStack(rule)) {
      stack.rulePop();
      return;
    }
    if (lifo.lastElement().rule != rule) {
      System.err.println("Erreur");
    }
    lifo.pop();
    stack = lifo.lastElement();
    sysout(new StringBuilder("Depile:").append(stack.getID()).append(
        stack.size()).toString());
  }

  /**
   * An IStack rule gets a new frame linked to the previous top. Any other rule is only pushed onto
   * the current frame's rule list, which serves for traces.
   */
  public void push(Rule rule) {
    if (!useStack(rule)) {
      stack.rulePush(rule);
      return;
    }
    stack = new StackEnv(rule, lifo.lastElement());
    lifo.push(stack);
  }

  public final StackEnv getStack() {
    return stack;
  }

  public boolean useStack(Rule rule) {
    return rule instanceof IStack;
  }

  public void dispStack() {
    for (StackEnv s : lifo) {
      sysout(s.toString());
    }
  }

  public void sysout(String string) {
    if (Console.DEBUG)
      Console.printPrint(string);
  }

  /**
   * Walks from the current frame outward and returns the nearest frame node with this element
   * name.
   */
  public Element findNode(Parent parent) {
    return stack.findNode(parent.getName());

  }

  /**
   * The element is only created and set as this frame's node; attache must link it into the tree
   * later.
   */
  public Element createNode(Node_ cnode, Parent parent) {
    Element nd = docXML.createElement(cnode.getName());
    stack.setNode(nd);
    return nd;
  }

  /**
   * Returns null for null input, and returns an element that already has a parent unchanged. The
   * fallback parent is taken from the enclosing frame, because this frame's own node is usually nd
   * itself after createNode.
   */
  public Element attache(Element nd, Parent parent) throws RuleException {
    if (nd == null) {
      return null;
    }
    if (nd.getParentNode() != null) {
      return nd;
    }
    Element cn = stack.precede.currentNode();
    if (parent != null) {

      // Clears this frame's node while the parent rule runs, so currentNode lookups from inside
      // skip the detached element. It is restored after the pop.
      stack.setNode(null);
      try {
        push(parent);
        // The element is handed over through nodetmp of whichever frame is current after the push.
        stack.setNodetmp(nd);
        parent.run(this);
      } finally {
        pop(parent);
      }
      stack.setNode(nd);
    } else {
      if (cn != null) {
        cn.appendChild(nd);
      } else {
        docXML.appendChild(nd);
      }
    }
    return nd;
  }

  /**
   * Retourne un node existant.
   * <p>
   * Pour retourner un node, il faut un parametre qui est une chaine
   * identifiant le Node.
   *
   * @param cnode
   *          La description du noeud
   * @param parent
   *          une rule Parent
   * @param unique
   *          une variable contenant une chaine
   *
   * @return un Element ou null si inexistant
   *
   * @throws RuleException
   *           si la valeur ne peut être résolue
   */
  public Element getNode(Defnode cnode, Parent parent, Param unique)
      throws RuleException {
    // Returns null when no key parameter is given or nothing is registered. The key is the
    // parameter's value string resolved once more, so a stored "$code" whose variable holds "A1"
    // looks up key "A1".
    Element nd = null;
    String str = "";
    if (unique != null) {
      // An undefined key variable is resolved by name, so it fails as in resolveValue.
      Valeur key = stack.getRec(unique.getName());
      str = resolveValueStr(key == null ? "$" + unique.getName() : key.getValueStr());
      nd = getNode(cnode.getName(), str);
      if (nd != null) {
        System.err.println(new StringBuilder("Find Node:").append(
            cnode.getName()).toString());
        return nd;
      }
    }
    return null;
  }

  /**
   * Creer une rule Node.
   * <p>
   * Creation d'un Node dans le document.
   *
   * @param cnode
   *          La description du noeud
   * @param parent
   *          une rule Parent
   * @param unique
   *          une variable contenant une chaine
   * @return un Element
   *
   * @throws RuleException
   *           si la valeur ne peut être résolue
   */
  public Element createNode(Defnode cnode, Parent parent, Param unique)
      throws RuleException {
    // Always creates a new element, even if one is already registered under the same key;
    // registerNode then replaces the earlier entry.
    System.err.println(new StringBuilder("Create Node:").append(
        cnode.getName()).toString());
    Element nd = null;
    String str = "";
    if (unique != null) {
      // An undefined key variable is resolved by name, so it fails as in resolveValue.
      Valeur key = stack.getRec(unique.getName());
      str = resolveValueStr(key == null ? "$" + unique.getName() : key.getValueStr());
    }
    nd = docXML.createElement(cnode.getName());
    if (unique != null) {
      registerNode(nd, cnode.getName(), str);
    }
    if (parent != null) {
      try {
        push(parent);
        stack.setNodetmp(nd);
        parent.run(this);
      } finally {
        pop(parent);
      }
    } else {
      // Unlike attache, this uses the current frame's chain, including its own node.
      Element cn = stack.currentNode();
      if (cn != null) {
        cn.appendChild(nd);
      } else {
        docXML.appendChild(nd);
      }
    }
    // Set after the parent frame is popped, so the element becomes the node of the caller's frame
    // and later children attach under it.
    stack.setNode(nd);
    return nd;
  }

  public final boolean isStrict() {
    return strict;
  }

  public final void setStrict(boolean strict) {
    this.strict = strict;
  }

  public void createDefnode(Defnode defnode) {
    sysout(new StringBuilder("Creation Defnode  ").append(defnode.getName())
        .toString());
    lstDef.put(defnode.getName(), defnode);
  }

  public Defnode getDefNode(String name) {
    return lstDef.get(name);
  }

  /**
   * Creation Foreach.
   * <p>
   *
   * Créer une variable de boucle Foreach.
   *
   * @param foreach
   * @return
   */
  public Valeur createFor(Foreach foreach) {
    // The loop variable is bound in the current frame; put throws if the name is already visible
    // in this frame or any enclosing one.
    sysout(new StringBuilder("Creation ForEach (F): ").append(
        foreach.getName()).toString());
    return stack.createValeur(foreach);
  }

  public void deleteFor(Foreach foreach) {
  }

  /**
   * Créé une Parametre (Global).
   * <p>
   *
   *
   * @param param
   * @throws RuleException
   */

  public void createParametreGlobal(Param param) throws RuleException {
    // Created in the root frame, where only the root is checked for duplicates. An unset global
    // leaves the value null.
    sysout(new StringBuilder("Creation Parametre (GP): ").append(
        param.getName()).toString());
    Valeur v = stackEnvRoot.createValeur(param);
    Object s = map.get(param.getName());
    sysout(new StringBuilder("Value:").append(s).toString());
    v.setValue(s);
  }

  public void callParametre(Arg attr) throws RuleException {
    // The argument is resolved now, against the current frame, and staged in that frame's param
    // map. createParametre reads the map of the frame current when it runs, so both calls must see
    // the same frame.
    stack.param.put(attr.getName(), resolveValue(attr.getValue()));
  }

  /**
   * Créé une Parametre.
   *
   * @param param
   * @throws RuleException
   */

  public void createParametre(Param param) throws RuleException {
    // Uses the frame's createParametre, which only rejects duplicates in this frame, so a
    // parameter may shadow an outer variable. A missing argument gives a null value.
    sysout(new StringBuilder("Creation Parametre (P): ").append(
        param.getName()).toString());
    Valeur v = stack.createParametre(param);
    Object s = stack.param.get(param.getName());
    v.setValue(s);
  }

  /**
   * Ajout variable en local. Ne modifie pas les autres variables.
   * <p>
   * <H3>Evalue la variable</H3>
   * <p>
   * La variable est evaluée à partir de sa valeur : une chaine quelconque, ou
   * un autre nom de variable précédé de '$'.
   * <p>
   * La variable correspondante sera ajoutée dans l'environnemment courant.<br>
   *
   * @param variable
   * @throws RuleException
   */
  public Valeur createVariable(Variable variable) throws RuleException {
    sysout(new StringBuilder("Creation Variable (V): ").append(
        variable.getName()).toString());
    Valeur v = stack.createValeur(variable);
    String value = variable.value;
    TypeV typeV = variable.getTypeV();
    return updateVariable(typeV, value, v, UpdateMode.none);
  }

  public Valeur updateVariable(TypeV typeV, String value, Valeur v,
      UpdateMode umode) throws RuleException {
    // For acte the value is a bare variable name without "$". v is only set when that variable
    // holds a ListGroupData; otherwise v keeps its previous value.
    if (typeV == TypeV.acte) {
      Valeur source = stack.getRec(value);
      if (source != null) {
        Object sourceValue = source.getValue();
        if (sourceValue instanceof ListGroupData) {
          v.setValue(new ListActe((ListGroupData) sourceValue));
        }
      }
    } else {
      Object o = resolveValue(value);
      o = castLigne(typeV, o);
      o = castGroupe(typeV, o);
      // Only untyped and string variables honour the update mode; every other type is overwritten.
      if (typeV == null || typeV == TypeV.string) {
        update(v, umode, o);
      } else {
        v.setValue(o);
      }
    }
    return v;
  }

  /**
   * inc parses both sides as integers and stores the sum as text, so "3" inc "4" gives "7". concat
   * appends the cast text, so "ab" concat "cd" gives "abcd"; a null current string becomes "null"
   * first. Other modes do nothing.
   */
  public void update(Valeur v, UpdateMode umode, Object o)
      throws RuleException {
    switch (umode) {
    case none:
      v.setValue(o);
      break;
    case inc: {
      String s1 = v.getValueStr();
      String s2 = StringUtils.cast(o);
      int r = StringUtils.parseInteger(s1) + StringUtils.parseInteger(s2);
      v.setValue(Integer.toString(r));
      break;
    }
    case concat: {
      String s = new StringBuilder(String.valueOf(v.getValueStr())).append(StringUtils.cast(o))
          .toString();
      v.setValue(s);
      break;
    }
    default:
      break;

    }

  }

  /**
   * Only a Table under the groupe type is converted, into a ListGroupData of the extracted group
   * list. Any other value passes through.
   */
  private Object castGroupe(TypeV typeV, Object o) {
    if (typeV == TypeV.groupe && o instanceof Table) {
      ArrayList<String> lst = GroupeFseUtil.extractLstGroupes((Table) o);
      o = new ListGroupData(new SSVUtil().extract(lst));
    }
    return o;
  }

  /**
   * A Table under the ligne type becomes its first row. An empty table dumps the stack and header,
   * and launchRuleException throws before getLignes is reached.
   */
  private Object castLigne(TypeV typeV, Object o) throws RuleException {
    if (typeV == TypeV.ligne && o instanceof Table) {
      Table<?> table = (Table<?>) o;
      if (table.size() == 0) {
        dispStack();
        System.err.println(Arrays.toString(table.copieEntete()));
        launchRuleException("Table Vide : Extraction de ligne impossible");
      }
      o = table.getLignes(0);
    }
    return o;
  }

  public Valeur createVariable(Variable variable, Fonction fonction)
      throws RuleException {
    sysout(new StringBuilder("Creation Variable (VF): ").append(
        variable.getName()).append("!").append(fonction.getName()).toString());
    Valeur v = stack.createValeur(variable);
    return updateVariable(variable.getTypeV(), fonction, v);
  }

  /**
   * The update mode does not apply here; the function result, after the ligne and groupe casts,
   * always replaces the value.
   */
  public Valeur updateVariable(TypeV typeV, Fonction fonction, Valeur v)
      throws RuleException {
    Object result = fonction.call(this);
    result = castLigne(typeV, result);
    result = castGroupe(typeV, result);
    v.setValue(result);
    return v;
  }

  public Valeur createVariable(Variable variable, Filter filter)
      throws RuleException {
    sysout(new StringBuilder("Creation Variable (VF): ").append(
        variable.getName()).append("!").append(filter.getName()).toString());
    Valeur v = stack.createValeur(variable);
    return updateVariable(variable.getTypeV(), filter, v);
  }

  /**
   * A null filter result leaves v untouched.
   */
  public Valeur updateVariable(TypeV typeV, Filter filter, Valeur v)
      throws RuleException {
    Object result = filter.call(this, typeV);
    if (result != null) {
      v.setValue(result);
    }
    return v;
  }

  public void write() {
    try {
      xmlCore.writeFile(docXML);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Text not starting with "$" is returned as is. Otherwise the name ends at the first colon:
   * "$client:nom" looks up client and returns its getValue("nom"), while "$client" returns its
   * whole value. Lookup walks the frames from the current one outward.
   */
  public Object resolveValue(String value) throws RuleException {
    value = StringUtils.notNull(value);
    Object svalue;
    if (value.startsWith("$")) {
      svalue = value.substring(1);
      int index = svalue.toString().indexOf(":");
      String valuename = index != -1 ? svalue.toString().substring(0, index)
          : svalue.toString();
      String valuearg = index != -1 ? svalue.toString().substring(index + 1)
          : "";
      Valeur v = stack.getRec(valuename);
      if (v != null) {
        if (StringUtils.isEmpty(valuearg))
          return v.getValue();
        return v.getValue(valuearg);
      } else {
        if (strict) {
          launchRuleException(new StringBuilder("Variable :").append(value)
              .append(" non trouvée").toString());
        }
      }
      return "";
    }
    return value;
  }

  /**
   * Each typed variant resolves first, casts the result to text, then parses it.
   */
  public String resolveValueStr(String value) throws RuleException {
    return StringUtils.cast(resolveValue(value));
  }

  public boolean resolveValueBoolean(String value) throws RuleException {
    return StringUtils.parseBoolean(StringUtils.cast(resolveValue(value)));
  }

  public double resolveValueDouble(String value) throws RuleException {
    return StringUtils.parseDouble(StringUtils.cast(resolveValue(value)));
  }

  public int resolveValueInteger(String value) throws RuleException {
    return StringUtils.parseInteger(StringUtils.cast(resolveValue(value)));
  }

  public final IListManager getListManager() {
    // The service registry is queried on every call; nothing is cached here.
    return (IListManager) ServiceManager.getInstance().get(IListManager.class);
  }

  public Comment createComment(String data) {
    return docXML.createComment(data);
  }

  public Comment addComment(Comment data) {
    // Appended at document level rather than under the current node.
    docXML.appendChild(data);
    return data;
  }

  public Text createtext(String data) {
    return docXML.createTextNode(data);
  }

  /**
   * Always throws. The inner RuntimeException has no message, and the Java trace is replaced by
   * the rule-frame trace.
   */
  public void launchRuleException(String message) throws RuleException {
    RuleException rl = new RuleException(message, new RuntimeException());
    rl.setStackTrace(createStackTraces());
    throw rl;
  }

  /**
   * Une exception dont le message sera affiché aux utilisateurs
   *
   * @param message
   * @throws RuleException
   */
  public void launchRuleUserException(String message) throws RuleException {
    RuleException rl = new UserException(message, new RuntimeException());
    rl.setStackTrace(createStackTraces());
    throw rl;

  }

  /**
   * Walks from the current frame to the root. For each frame it first adds that frame's non-IStack
   * rules, newest first, then the frame itself with its variable count in the file-name slot.
   * Inline rules A then B pushed under rule R therefore appear as B, A, R.
   */
  public StackTraceElement[] createStackTraces() {
    ArrayList<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>();
    StackEnv env = stack;
    while (env != null) {
      int n = env.ruleSize();
      for (int i = n - 1; i >= 0; i--) {
        StackTraceElement elem = new StackTraceElement(new StringBuilder(
            Environnement.get_ID(env.ruleGet(i))).append(" ").toString(), " ",
            "", -1);
        stackTrace.add(elem);
      }
      StackTraceElement elem = new StackTraceElement(env.getID(), " ",
          Integer.toString(env.size()), -1);
      stackTrace.add(elem);
      env = env.precede;
    }
    return stackTrace.toArray(new StackTraceElement[stackTrace.size()]);
  }

  /**
   * Gives " " for null, "id : name " for a NameRule, and "id " otherwise.
   */
  public static String get_ID(Rule rule) {
    if (rule == null) {
      return " ";
    }
    if (rule instanceof NameRule) {
      return new StringBuilder(String.valueOf(rule.getID())).append(" : ").append(
          ((NameRule) rule).getName()).append(" ").toString();
    }
    return new StringBuilder(String.valueOf(rule.getID())).append(" ").toString();
  }

  /**
   * One frame per IStack rule, linked to the frame below through precede. Variables, staged
   * arguments and the current element are looked up along this link.
   */
  public class StackEnv {
    StackEnv precede;

    Rule rule;

    public StackEnv(Rule rule, StackEnv precede) {
      this.rule = rule;
      this.precede = precede;
    }

    @Override
    public String toString() {
      return new StringBuilder("StackEnv [ ").append(getID()).append("]")
          .toString();
    }

    HashMap<String, Valeur> mapValeur = new HashMap<String, Valeur>();

    /**
     * Argument values staged by callParametre for createParametre.
     */
    public HashMap<String, Object> param = new HashMap<String, Object>();

    /**
     * Element passed to a parent rule by attache or createNode(Defnode).
     */
    Element nodetmp = null;

    public final Element getNodetmp() {
      return nodetmp;
    }

    public final void setNodetmp(Element nodetmp) {
      this.nodetmp = nodetmp;
    }

    /**
     * Element this frame produced; currentNode falls back to enclosing frames when it is null.
     */
    Element node = null;

    public Element currentNode() {
      if (node != null) {
        return node;
      }
      if (precede != null)
        return precede.currentNode();
      return null;

    }

    public final void setNode(Element node) {
      this.node = node;
    }

    public Valeur get(String key) {
      return mapValeur.get(key);
    }

    /**
     * Recherche récursive.
     *
     * @param key
     * @return
     */
    public Valeur getRec(String key) {
      // Nearest frame wins, so a parameter created by createParametre hides an outer variable of
      // the same name.
      Valeur v = get(key);
      if (v == null) { // Recherche récursive
        if (precede != null) {
          return precede.getRec(key);
        }
      }
      return v;
    }

    public boolean check(String key) {
      if (getRec(key) != null) {
        return true;
      }
      return false;
    }

    /**
     * Duplicate check covers this frame only, unlike put.
     */
    public Valeur createParametre(Param param) {
      String key = param.getName();
      Valeur v = new Valeur(param, Environnement.this);
      if (mapValeur.containsKey(key)) {
        Environnement.this.dispStack();
        throw new RuntimeException(new StringBuilder("Variable (").append(key)
            .append(") déjà dans la pile ").toString());
      }
      mapValeur.put(key, v);
      return v;
    }

    public Valeur createValeur(NameRule nameRule) {
      Valeur v = new Valeur(nameRule, Environnement.this);
      put(nameRule, v);
      return v;
    }

    public Valeur put(NameRule key, Valeur value) {
      return put(key.getName(), value);
    }

    /**
     * Rejects any name already visible from this frame, including enclosing frames, and dumps the
     * stack first, so locals and loop variables cannot shadow outer names.
     */
    public Valeur put(String key, Valeur value) {
      if (check(key)) {
        // Erreur de nom de variable
        Environnement.this.dispStack();
        throw new RuntimeException(new StringBuilder("Variable (").append(key)
            .append(") déjà dans la pile ").toString());
      }
      return mapValeur.put(key, value);
    }

    /**
     * Drops every variable of this frame, parameters included, and rebinds only the loop variable,
     * bypassing the duplicate check.
     */
    public void clearFor(Foreach foreach, Valeur v) {
      mapValeur.clear();
      mapValeur.put(foreach.name, v);
    }

    public int size() {
      return mapValeur.size();
    }

    public String getID() {
      return Environnement.get_ID(rule);
    }

    /**
     * Compares the element name; frames without a node are skipped.
     */
    public Element findNode(String name) {
      if (node != null && name.equals(node.getNodeName())) {
        return node;
      }
      if (precede != null) {
        return precede.findNode(name);
      }
      return null;

    }

    /**
     * Non-IStack rules running while this frame is current; they are used for pairing pushes and
     * pops and for traces.
     */
    Stack<Rule> lrule = new Stack<Rule>();

    public Rule rulePush(Rule item) {
      return lrule.push(item);
    }

    public Rule rulePop() {
      return lrule.pop();
    }

    public Rule ruleGet(int index) {
      return lrule.get(index);
    }

    public int ruleSize() {
      return lrule.size();
    }

  }

  /**
   * Bottom frame with no predecessor, so recursive lookups stop here. Its constructor is private
   * and init creates it.
   */
  public class StackEnvRoot extends StackEnv {
    private StackEnvRoot() {
      super(new RootRule(), null);
    }

    @Override
    public String toString() {
      return "StackEnvRoot []";
    }
  }

}
