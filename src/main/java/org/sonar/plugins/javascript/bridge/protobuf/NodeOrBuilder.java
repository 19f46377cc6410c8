package org.sonar.plugins.javascript.bridge.protobuf;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by a built Node and its Builder, so code that only inspects a node can
 * accept either one. Each AST kind is a sub-message, and every sub-message follows the same
 * pattern of has, get and get-or-builder accessors. Before calling a get method, check getNodeCase
 * or the matching has method. Under protobuf rules, a get on an unset sub-message returns its
 * default instance, never null, so a missing child can pass for an empty one.
 */
public interface NodeOrBuilder
  extends
  MessageOrBuilder {
  /**
   * @return The enum numeric value on the wire for type.
   */
  int getTypeValue();
  /**
   * @return The type.
   */
  NodeType getType();

  /**
   * @return Whether the loc field is set.
   */
  boolean hasLoc();
  /**
   * @return The loc.
   */
  SourceLocation getLoc();
  /**
   * On a Builder, the OrBuilder getter returns a view of the nested builder without building it,
   * so it reflects edits still in progress. On a built message, it returns the same message as
   * getLoc. Do not cast the result to a builder type, because that only works when the receiver is
   * itself a Builder.
   */
  SourceLocationOrBuilder getLocOrBuilder();

  /**
   * @return Whether the program field is set.
   */
  boolean hasProgram();
  /**
   * @return The program.
   */
  Program getProgram();
  /**
   * This getter and every OrBuilder getter below follow the same rules as getLocOrBuilder. For a
   * member that is not set, they return a default view instead of null.
   */
  ProgramOrBuilder getProgramOrBuilder();

  /**
   * @return Whether the exportAllDeclaration field is set.
   */
  boolean hasExportAllDeclaration();
  /**
   * @return The exportAllDeclaration.
   */
  ExportAllDeclaration getExportAllDeclaration();
  ExportAllDeclarationOrBuilder getExportAllDeclarationOrBuilder();

  /**
   * @return Whether the identifier field is set.
   */
  boolean hasIdentifier();
  /**
   * @return The identifier.
   */
  Identifier getIdentifier();
  IdentifierOrBuilder getIdentifierOrBuilder();

  /**
   * @return Whether the exportDefaultDeclaration field is set.
   */
  boolean hasExportDefaultDeclaration();
  /**
   * @return The exportDefaultDeclaration.
   */
  ExportDefaultDeclaration getExportDefaultDeclaration();
  ExportDefaultDeclarationOrBuilder getExportDefaultDeclarationOrBuilder();

  /**
   * @return Whether the yieldExpression field is set.
   */
  boolean hasYieldExpression();
  /**
   * @return The yieldExpression.
   */
  YieldExpression getYieldExpression();
  YieldExpressionOrBuilder getYieldExpressionOrBuilder();

  /**
   * @return Whether the updateExpression field is set.
   */
  boolean hasUpdateExpression();
  /**
   * @return The updateExpression.
   */
  UpdateExpression getUpdateExpression();
  UpdateExpressionOrBuilder getUpdateExpressionOrBuilder();

  /**
   * @return Whether the unaryExpression field is set.
   */
  boolean hasUnaryExpression();
  /**
   * @return The unaryExpression.
   */
  UnaryExpression getUnaryExpression();
  UnaryExpressionOrBuilder getUnaryExpressionOrBuilder();

  /**
   * @return Whether the thisExpression field is set.
   */
  boolean hasThisExpression();
  /**
   * @return The thisExpression.
   */
  ThisExpression getThisExpression();
  ThisExpressionOrBuilder getThisExpressionOrBuilder();

  /**
   * @return Whether the templateLiteral field is set.
   */
  boolean hasTemplateLiteral();
  /**
   * @return The templateLiteral.
   */
  TemplateLiteral getTemplateLiteral();
  /**
   * A template literal and its parts can each be a node member: a TemplateLiteral here and a
   * TemplateElement further down. A consumer that walks templates must handle both cases.
   */
  TemplateLiteralOrBuilder getTemplateLiteralOrBuilder();

  /**
   * @return Whether the taggedTemplateExpression field is set.
   */
  boolean hasTaggedTemplateExpression();
  /**
   * @return The taggedTemplateExpression.
   */
  TaggedTemplateExpression getTaggedTemplateExpression();
  TaggedTemplateExpressionOrBuilder getTaggedTemplateExpressionOrBuilder();

  /**
   * @return Whether the sequenceExpression field is set.
   */
  boolean hasSequenceExpression();
  /**
   * @return The sequenceExpression.
   */
  SequenceExpression getSequenceExpression();
  SequenceExpressionOrBuilder getSequenceExpressionOrBuilder();

  /**
   * @return Whether the objectExpression field is set.
   */
  boolean hasObjectExpression();
  /**
   * @return The objectExpression.
   */
  ObjectExpression getObjectExpression();
  ObjectExpressionOrBuilder getObjectExpressionOrBuilder();

  /**
   * @return Whether the spreadElement field is set.
   */
  boolean hasSpreadElement();
  /**
   * @return The spreadElement.
   */
  SpreadElement getSpreadElement();
  SpreadElementOrBuilder getSpreadElementOrBuilder();

  /**
   * @return Whether the property field is set.
   */
  boolean hasProperty();
  /**
   * @return The property.
   */
  Property getProperty();
  PropertyOrBuilder getPropertyOrBuilder();

  /**
   * @return Whether the assignmentPattern field is set.
   */
  boolean hasAssignmentPattern();
  /**
   * @return The assignmentPattern.
   */
  AssignmentPattern getAssignmentPattern();
  /**
   * Patterns (assignment, rest, array and object) are separate members from their expression
   * forms. Code that maps a destructuring target has to check these cases as well as the
   * identifier and member expression cases.
   */
  AssignmentPatternOrBuilder getAssignmentPatternOrBuilder();

  /**
   * @return Whether the restElement field is set.
   */
  boolean hasRestElement();
  /**
   * @return The restElement.
   */
  RestElement getRestElement();
  RestElementOrBuilder getRestElementOrBuilder();

  /**
   * @return Whether the arrayPattern field is set.
   */
  boolean hasArrayPattern();
  /**
   * @return The arrayPattern.
   */
  ArrayPattern getArrayPattern();
  ArrayPatternOrBuilder getArrayPatternOrBuilder();

  /**
   * @return Whether the objectPattern field is set.
   */
  boolean hasObjectPattern();
  /**
   * @return The objectPattern.
   */
  ObjectPattern getObjectPattern();
  ObjectPatternOrBuilder getObjectPatternOrBuilder();

  /**
   * @return Whether the privateIdentifier field is set.
   */
  boolean hasPrivateIdentifier();
  /**
   * @return The privateIdentifier.
   */
  PrivateIdentifier getPrivateIdentifier();
  PrivateIdentifierOrBuilder getPrivateIdentifierOrBuilder();

  /**
   * @return Whether the newExpression field is set.
   */
  boolean hasNewExpression();
  /**
   * @return The newExpression.
   */
  NewExpression getNewExpression();
  NewExpressionOrBuilder getNewExpressionOrBuilder();

  /**
   * @return Whether the super field is set.
   */
  boolean hasSuper();
  /**
   * @return The super.
   */
  Super getSuper();
  /**
   * The accessor names here are Super and getSuper. They do not clash with the Java keyword
   * because the keyword is lowercase.
   */
  SuperOrBuilder getSuperOrBuilder();

  /**
   * @return Whether the metaProperty field is set.
   */
  boolean hasMetaProperty();
  /**
   * @return The metaProperty.
   */
  MetaProperty getMetaProperty();
  MetaPropertyOrBuilder getMetaPropertyOrBuilder();

  /**
   * @return Whether the memberExpression field is set.
   */
  boolean hasMemberExpression();
  /**
   * @return The memberExpression.
   */
  MemberExpression getMemberExpression();
  MemberExpressionOrBuilder getMemberExpressionOrBuilder();

  /**
   * @return Whether the logicalExpression field is set.
   */
  boolean hasLogicalExpression();
  /**
   * @return The logicalExpression.
   */
  LogicalExpression getLogicalExpression();
  LogicalExpressionOrBuilder getLogicalExpressionOrBuilder();

  /**
   * @return Whether the importExpression field is set.
   */
  boolean hasImportExpression();
  /**
   * @return The importExpression.
   */
  ImportExpression getImportExpression();
  ImportExpressionOrBuilder getImportExpressionOrBuilder();

  /**
   * @return Whether the blockStatement field is set.
   */
  boolean hasBlockStatement();
  /**
   * @return The blockStatement.
   */
  BlockStatement getBlockStatement();
  BlockStatementOrBuilder getBlockStatementOrBuilder();

  /**
   * @return Whether the conditionalExpression field is set.
   */
  boolean hasConditionalExpression();
  /**
   * @return The conditionalExpression.
   */
  ConditionalExpression getConditionalExpression();
  ConditionalExpressionOrBuilder getConditionalExpressionOrBuilder();

  /**
   * @return Whether the classExpression field is set.
   */
  boolean hasClassExpression();
  /**
   * @return The classExpression.
   */
  ClassExpression getClassExpression();
  ClassExpressionOrBuilder getClassExpressionOrBuilder();

  /**
   * @return Whether the classBody field is set.
   */
  boolean hasClassBody();
  /**
   * @return The classBody.
   */
  ClassBody getClassBody();
  ClassBodyOrBuilder getClassBodyOrBuilder();

  /**
   * @return Whether the staticBlock field is set.
   */
  boolean hasStaticBlock();
  /**
   * @return The staticBlock.
   */
  StaticBlock getStaticBlock();
  StaticBlockOrBuilder getStaticBlockOrBuilder();

  /**
   * @return Whether the propertyDefinition field is set.
   */
  boolean hasPropertyDefinition();
  /**
   * @return The propertyDefinition.
   */
  PropertyDefinition getPropertyDefinition();
  PropertyDefinitionOrBuilder getPropertyDefinitionOrBuilder();

  /**
   * @return Whether the methodDefinition field is set.
   */
  boolean hasMethodDefinition();
  /**
   * @return The methodDefinition.
   */
  MethodDefinition getMethodDefinition();
  MethodDefinitionOrBuilder getMethodDefinitionOrBuilder();

  /**
   * @return Whether the chainExpression field is set.
   */
  boolean hasChainExpression();
  /**
   * @return The chainExpression.
   */
  ChainExpression getChainExpression();
  /**
   * A chain expression is its own member. Code that looks for call or member expressions will not
   * reach one wrapped in a chain unless it also handles this case and looks inside it.
   */
  ChainExpressionOrBuilder getChainExpressionOrBuilder();

  /**
   * @return Whether the callExpression field is set.
   */
  boolean hasCallExpression();
  /**
   * @return The callExpression.
   */
  CallExpression getCallExpression();
  CallExpressionOrBuilder getCallExpressionOrBuilder();

  /**
   * @return Whether the binaryExpression field is set.
   */
  boolean hasBinaryExpression();
  /**
   * @return The binaryExpression.
   */
  BinaryExpression getBinaryExpression();
  BinaryExpressionOrBuilder getBinaryExpressionOrBuilder();

  /**
   * @return Whether the awaitExpression field is set.
   */
  boolean hasAwaitExpression();
  /**
   * @return The awaitExpression.
   */
  AwaitExpression getAwaitExpression();
  AwaitExpressionOrBuilder getAwaitExpressionOrBuilder();

  /**
   * @return Whether the assignmentExpression field is set.
   */
  boolean hasAssignmentExpression();
  /**
   * @return The assignmentExpression.
   */
  AssignmentExpression getAssignmentExpression();
  AssignmentExpressionOrBuilder getAssignmentExpressionOrBuilder();

  /**
   * @return Whether the arrowFunctionExpression field is set.
   */
  boolean hasArrowFunctionExpression();
  /**
   * @return The arrowFunctionExpression.
   */
  ArrowFunctionExpression getArrowFunctionExpression();
  ArrowFunctionExpressionOrBuilder getArrowFunctionExpressionOrBuilder();

  /**
   * @return Whether the arrayExpression field is set.
   */
  boolean hasArrayExpression();
  /**
   * @return The arrayExpression.
   */
  ArrayExpression getArrayExpression();
  ArrayExpressionOrBuilder getArrayExpressionOrBuilder();

  /**
   * @return Whether the classDeclaration field is set.
   */
  boolean hasClassDeclaration();
  /**
   * @return The classDeclaration.
   */
  ClassDeclaration getClassDeclaration();
  ClassDeclarationOrBuilder getClassDeclarationOrBuilder();

  /**
   * @return Whether the functionDeclaration field is set.
   */
  boolean hasFunctionDeclaration();
  /**
   * @return The functionDeclaration.
   */
  FunctionDeclaration getFunctionDeclaration();
  FunctionDeclarationOrBuilder getFunctionDeclarationOrBuilder();

  /**
   * @return Whether the exportNamedDeclaration field is set.
   */
  boolean hasExportNamedDeclaration();
  /**
   * @return The exportNamedDeclaration.
   */
  ExportNamedDeclaration getExportNamedDeclaration();
  ExportNamedDeclarationOrBuilder getExportNamedDeclarationOrBuilder();

  /**
   * @return Whether the exportSpecifier field is set.
   */
  boolean hasExportSpecifier();
  /**
   * @return The exportSpecifier.
   */
  ExportSpecifier getExportSpecifier();
  ExportSpecifierOrBuilder getExportSpecifierOrBuilder();

  /**
   * @return Whether the variableDeclaration field is set.
   */
  boolean hasVariableDeclaration();
  /**
   * @return The variableDeclaration.
   */
  VariableDeclaration getVariableDeclaration();
  VariableDeclarationOrBuilder getVariableDeclarationOrBuilder();

  /**
   * @return Whether the variableDeclarator field is set.
   */
  boolean hasVariableDeclarator();
  /**
   * @return The variableDeclarator.
   */
  VariableDeclarator getVariableDeclarator();
  VariableDeclaratorOrBuilder getVariableDeclaratorOrBuilder();

  /**
   * @return Whether the importDeclaration field is set.
   */
  boolean hasImportDeclaration();
  /**
   * @return The importDeclaration.
   */
  ImportDeclaration getImportDeclaration();
  ImportDeclarationOrBuilder getImportDeclarationOrBuilder();

  /**
   * @return Whether the importNamespaceSpecifier field is set.
   */
  boolean hasImportNamespaceSpecifier();
  /**
   * @return The importNamespaceSpecifier.
   */
  ImportNamespaceSpecifier getImportNamespaceSpecifier();
  ImportNamespaceSpecifierOrBuilder getImportNamespaceSpecifierOrBuilder();

  /**
   * @return Whether the importDefaultSpecifier field is set.
   */
  boolean hasImportDefaultSpecifier();
  /**
   * @return The importDefaultSpecifier.
   */
  ImportDefaultSpecifier getImportDefaultSpecifier();
  ImportDefaultSpecifierOrBuilder getImportDefaultSpecifierOrBuilder();

  /**
   * @return Whether the importSpecifier field is set.
   */
  boolean hasImportSpecifier();
  /**
   * @return The importSpecifier.
   */
  ImportSpecifier getImportSpecifier();
  ImportSpecifierOrBuilder getImportSpecifierOrBuilder();

  /**
   * @return Whether the forOfStatement field is set.
   */
  boolean hasForOfStatement();
  /**
   * @return The forOfStatement.
   */
  ForOfStatement getForOfStatement();
  ForOfStatementOrBuilder getForOfStatementOrBuilder();

  /**
   * @return Whether the forInStatement field is set.
   */
  boolean hasForInStatement();
  /**
   * @return The forInStatement.
   */
  ForInStatement getForInStatement();
  ForInStatementOrBuilder getForInStatementOrBuilder();

  /**
   * @return Whether the forStatement field is set.
   */
  boolean hasForStatement();
  /**
   * @return The forStatement.
   */
  ForStatement getForStatement();
  ForStatementOrBuilder getForStatementOrBuilder();

  /**
   * @return Whether the doWhileStatement field is set.
   */
  boolean hasDoWhileStatement();
  /**
   * @return The doWhileStatement.
   */
  DoWhileStatement getDoWhileStatement();
  DoWhileStatementOrBuilder getDoWhileStatementOrBuilder();

  /**
   * @return Whether the whileStatement field is set.
   */
  boolean hasWhileStatement();
  /**
   * @return The whileStatement.
   */
  WhileStatement getWhileStatement();
  WhileStatementOrBuilder getWhileStatementOrBuilder();

  /**
   * @return Whether the tryStatement field is set.
   */
  boolean hasTryStatement();
  /**
   * @return The tryStatement.
   */
  TryStatement getTryStatement();
  TryStatementOrBuilder getTryStatementOrBuilder();

  /**
   * @return Whether the catchClause field is set.
   */
  boolean hasCatchClause();
  /**
   * @return The catchClause.
   */
  CatchClause getCatchClause();
  CatchClauseOrBuilder getCatchClauseOrBuilder();

  /**
   * @return Whether the throwStatement field is set.
   */
  boolean hasThrowStatement();
  /**
   * @return The throwStatement.
   */
  ThrowStatement getThrowStatement();
  ThrowStatementOrBuilder getThrowStatementOrBuilder();

  /**
   * @return Whether the switchStatement field is set.
   */
  boolean hasSwitchStatement();
  /**
   * @return The switchStatement.
   */
  SwitchStatement getSwitchStatement();
  SwitchStatementOrBuilder getSwitchStatementOrBuilder();

  /**
   * @return Whether the switchCase field is set.
   */
  boolean hasSwitchCase();
  /**
   * @return The switchCase.
   */
  SwitchCase getSwitchCase();
  SwitchCaseOrBuilder getSwitchCaseOrBuilder();

  /**
   * @return Whether the ifStatement field is set.
   */
  boolean hasIfStatement();
  /**
   * @return The ifStatement.
   */
  IfStatement getIfStatement();
  IfStatementOrBuilder getIfStatementOrBuilder();

  /**
   * @return Whether the continueStatement field is set.
   */
  boolean hasContinueStatement();
  /**
   * @return The continueStatement.
   */
  ContinueStatement getContinueStatement();
  ContinueStatementOrBuilder getContinueStatementOrBuilder();

  /**
   * @return Whether the breakStatement field is set.
   */
  boolean hasBreakStatement();
  /**
   * @return The breakStatement.
   */
  BreakStatement getBreakStatement();
  BreakStatementOrBuilder getBreakStatementOrBuilder();

  /**
   * @return Whether the labeledStatement field is set.
   */
  boolean hasLabeledStatement();
  /**
   * @return The labeledStatement.
   */
  LabeledStatement getLabeledStatement();
  LabeledStatementOrBuilder getLabeledStatementOrBuilder();

  /**
   * @return Whether the returnStatement field is set.
   */
  boolean hasReturnStatement();
  /**
   * @return The returnStatement.
   */
  ReturnStatement getReturnStatement();
  ReturnStatementOrBuilder getReturnStatementOrBuilder();

  /**
   * @return Whether the withStatement field is set.
   */
  boolean hasWithStatement();
  /**
   * @return The withStatement.
   */
  WithStatement getWithStatement();
  WithStatementOrBuilder getWithStatementOrBuilder();

  /**
   * @return Whether the debuggerStatement field is set.
   */
  boolean hasDebuggerStatement();
  /**
   * @return The debuggerStatement.
   */
  DebuggerStatement getDebuggerStatement();
  DebuggerStatementOrBuilder getDebuggerStatementOrBuilder();

  /**
   * @return Whether the emptyStatement field is set.
   */
  boolean hasEmptyStatement();
  /**
   * @return The emptyStatement.
   */
  EmptyStatement getEmptyStatement();
  EmptyStatementOrBuilder getEmptyStatementOrBuilder();

  /**
   * @return Whether the expressionStatement field is set.
   */
  boolean hasExpressionStatement();
  /**
   * @return The expressionStatement.
   */
  ExpressionStatement getExpressionStatement();
  ExpressionStatementOrBuilder getExpressionStatementOrBuilder();

  /**
   * @return Whether the literal field is set.
   */
  boolean hasLiteral();
  /**
   * @return The literal.
   */
  Literal getLiteral();
  LiteralOrBuilder getLiteralOrBuilder();

  /**
   * @return Whether the templateElement field is set.
   */
  boolean hasTemplateElement();
  /**
   * @return The templateElement.
   */
  TemplateElement getTemplateElement();
  TemplateElementOrBuilder getTemplateElementOrBuilder();

  /**
   * @return Whether the functionExpression field is set.
   */
  boolean hasFunctionExpression();
  /**
   * @return The functionExpression.
   */
  FunctionExpression getFunctionExpression();
  /**
   * Members from this point to the unknown node are TypeScript-only and JSX-only kinds. A plain
   * JavaScript tree never sets them, but a consumer that switches on getNodeCase still needs to
   * handle them when it reads TypeScript or JSX input.
   */
  FunctionExpressionOrBuilder getFunctionExpressionOrBuilder();

  /**
   * <pre>
   * TS nodes
   * declarations
   * </pre>
   *
   * @return Whether the exportAssignment field is set.
   */
  boolean hasExportAssignment();
  /**
   * <pre>
   * TS nodes
   * declarations
   * </pre>
   *
   * @return The exportAssignment.
   */
  ExportAssignment getExportAssignment();
  /**
   * <pre>
   * TS nodes
   * declarations
   * </pre>
   */
  ExportAssignmentOrBuilder getExportAssignmentOrBuilder();

  /**
   * @return Whether the tsImportEqualsDeclaration field is set.
   */
  boolean hasTSImportEqualsDeclaration();
  /**
   * @return The tsImportEqualsDeclaration.
   */
  TSImportEqualsDeclaration getTSImportEqualsDeclaration();
  /**
   * An import-equals declaration refers to its target through a qualified name or an external
   * module reference, which are the two members that follow. Both cases need handling when the
   * target is resolved.
   */
  TSImportEqualsDeclarationOrBuilder getTSImportEqualsDeclarationOrBuilder();

  /**
   * <pre>
   * other
   * </pre>
   *
   * @return Whether the tsQualifiedName field is set.
   */
  boolean hasTSQualifiedName();
  /**
   * <pre>
   * other
   * </pre>
   *
   * @return The tsQualifiedName.
   */
  TSQualifiedName getTSQualifiedName();
  /**
   * <pre>
   * other
   * </pre>
   */
  TSQualifiedNameOrBuilder getTSQualifiedNameOrBuilder();

  /**
   * @return Whether the tsExternalModuleReference field is set.
   */
  boolean hasTSExternalModuleReference();
  /**
   * @return The tsExternalModuleReference.
   */
  TSExternalModuleReference getTSExternalModuleReference();
  TSExternalModuleReferenceOrBuilder getTSExternalModuleReferenceOrBuilder();

  /**
   * @return Whether the tsModuleBlock field is set.
   */
  boolean hasTSModuleBlock();
  /**
   * @return The tsModuleBlock.
   */
  TSModuleBlock getTSModuleBlock();
  TSModuleBlockOrBuilder getTSModuleBlockOrBuilder();

  /**
   * @return Whether the tsModuleDeclaration field is set.
   */
  boolean hasTSModuleDeclaration();
  /**
   * @return The tsModuleDeclaration.
   */
  TSModuleDeclaration getTSModuleDeclaration();
  TSModuleDeclarationOrBuilder getTSModuleDeclarationOrBuilder();

  /**
   * @return Whether the tsParameterProperty field is set.
   */
  boolean hasTSParameterProperty();
  /**
   * @return The tsParameterProperty.
   */
  TSParameterProperty getTSParameterProperty();
  /**
   * A parameter property is a separate member from an ordinary parameter pattern. Code that
   * collects a constructor's parameters has to include this case.
   */
  TSParameterPropertyOrBuilder getTSParameterPropertyOrBuilder();

  /**
   * <pre>
   * JSX elements
   * </pre>
   *
   * @return Whether the jsxElement field is set.
   */
  boolean hasJSXElement();
  /**
   * <pre>
   * JSX elements
   * </pre>
   *
   * @return The jsxElement.
   */
  JSXElement getJSXElement();
  /**
   * <pre>
   * JSX elements
   * </pre>
   */
  JSXElementOrBuilder getJSXElementOrBuilder();

  /**
   * <pre>
   * JSX fragment
   * </pre>
   *
   * @return Whether the jsxFragment field is set.
   */
  boolean hasJSXFragment();
  /**
   * <pre>
   * JSX fragment
   * </pre>
   *
   * @return The jsxFragment.
   */
  JSXFragment getJSXFragment();
  /**
   * <pre>
   * JSX fragment
   * </pre>
   */
  JSXFragmentOrBuilder getJSXFragmentOrBuilder();

  /**
   * @return Whether the jsxOpeningElement field is set.
   */
  boolean hasJSXOpeningElement();
  /**
   * @return The jsxOpeningElement.
   */
  JSXOpeningElement getJSXOpeningElement();
  /**
   * Opening and closing JSX elements are separate members from JSXElement. The same split applies
   * to fragments further down, so a walker must accept all of these forms and not only the outer
   * element.
   */
  JSXOpeningElementOrBuilder getJSXOpeningElementOrBuilder();

  /**
   * @return Whether the jsxClosingElement field is set.
   */
  boolean hasJSXClosingElement();
  /**
   * @return The jsxClosingElement.
   */
  JSXClosingElement getJSXClosingElement();
  JSXClosingElementOrBuilder getJSXClosingElementOrBuilder();

  /**
   * <pre>
   * JSX fragment
   * </pre>
   *
   * @return Whether the jsxOpeningFragment field is set.
   */
  boolean hasJSXOpeningFragment();
  /**
   * <pre>
   * JSX fragment
   * </pre>
   *
   * @return The jsxOpeningFragment.
   */
  JSXOpeningFragment getJSXOpeningFragment();
  /**
   * <pre>
   * JSX fragment
   * </pre>
   */
  JSXOpeningFragmentOrBuilder getJSXOpeningFragmentOrBuilder();

  /**
   * @return Whether the jsxClosingFragment field is set.
   */
  boolean hasJSXClosingFragment();
  /**
   * @return The jsxClosingFragment.
   */
  JSXClosingFragment getJSXClosingFragment();
  JSXClosingFragmentOrBuilder getJSXClosingFragmentOrBuilder();

  /**
   * @return Whether the jsxAttribute field is set.
   */
  boolean hasJSXAttribute();
  /**
   * @return The jsxAttribute.
   */
  JSXAttribute getJSXAttribute();
  JSXAttributeOrBuilder getJSXAttributeOrBuilder();

  /**
   * @return Whether the jsxIdentifier field is set.
   */
  boolean hasJSXIdentifier();
  /**
   * @return The jsxIdentifier.
   */
  JSXIdentifier getJSXIdentifier();
  JSXIdentifierOrBuilder getJSXIdentifierOrBuilder();

  /**
   * @return Whether the jsxMemberExpression field is set.
   */
  boolean hasJSXMemberExpression();
  /**
   * @return The jsxMemberExpression.
   */
  JSXMemberExpression getJSXMemberExpression();
  JSXMemberExpressionOrBuilder getJSXMemberExpressionOrBuilder();

  /**
   * @return Whether the jsxNamespacedName field is set.
   */
  boolean hasJSXNamespacedName();
  /**
   * @return The jsxNamespacedName.
   */
  JSXNamespacedName getJSXNamespacedName();
  JSXNamespacedNameOrBuilder getJSXNamespacedNameOrBuilder();

  /**
   * @return Whether the jsxSpreadAttribute field is set.
   */
  boolean hasJSXSpreadAttribute();
  /**
   * @return The jsxSpreadAttribute.
   */
  JSXSpreadAttribute getJSXSpreadAttribute();
  JSXSpreadAttributeOrBuilder getJSXSpreadAttributeOrBuilder();

  /**
   * @return Whether the jsxExpressionContainer field is set.
   */
  boolean hasJSXExpressionContainer();
  /**
   * @return The jsxExpressionContainer.
   */
  JSXExpressionContainer getJSXExpressionContainer();
  JSXExpressionContainerOrBuilder getJSXExpressionContainerOrBuilder();

  /**
   * @return Whether the jsxSpreadChild field is set.
   */
  boolean hasJSXSpreadChild();
  /**
   * @return The jsxSpreadChild.
   */
  JSXSpreadChild getJSXSpreadChild();
  JSXSpreadChildOrBuilder getJSXSpreadChildOrBuilder();

  /**
   * @return Whether the jsxText field is set.
   */
  boolean hasJSXText();
  /**
   * @return The jsxText.
   */
  JSXText getJSXText();
  /**
   * JSX text is a member of its own, distinct from Literal. String checks that only look at
   * literals will skip the text found inside JSX.
   */
  JSXTextOrBuilder getJSXTextOrBuilder();

  /**
   * @return Whether the jsxEmptyExpression field is set.
   */
  boolean hasJSXEmptyExpression();
  /**
   * @return The jsxEmptyExpression.
   */
  JSXEmptyExpression getJSXEmptyExpression();
  /**
   * An empty expression appears only inside a JSX expression container that holds nothing. It
   * still counts as a set member, so has returns true even though the expression has no content.
   */
  JSXEmptyExpressionOrBuilder getJSXEmptyExpressionOrBuilder();

  /**
   * <pre>
   * unknown node
   * </pre>
   *
   * @return Whether the unknownNode field is set.
   */
  boolean hasUnknownNode();
  /**
   * <pre>
   * unknown node
   * </pre>
   *
   * @return The unknownNode.
   */
  UnknownNode getUnknownNode();
  /**
   * <pre>
   * unknown node
   * </pre>
   */
  UnknownNodeOrBuilder getUnknownNodeOrBuilder();

  /**
   * Reports which member of the node oneof is currently set. Only one member can be set at a time,
   * so switching on this is cheaper than calling each has method in turn. When nothing is set, it
   * returns the "not set" constant of Node.NodeCase.
   */
  public Node.NodeCase getNodeCase();
}
