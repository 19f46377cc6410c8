/*
 * Builds, once per class load, a protobuf schema for a syntax tree of 98 message types, from
 * SourceLocation and Position through a Node wrapper and its many node kinds to UnknownNode. The
 * first static block checks that the protobuf runtime on the classpath accepts the version this
 * code declares. The second parses the embedded serialized schema, looks up each message type by
 * its position, and pairs it with a FieldAccessorTable that names the message's members for
 * reflective access. The package-private descriptor and table fields are shared static state for
 * code in the same package, and getDescriptor exposes the parsed file. Java runs static
 * initializers in textual order, so the version check always happens before parsing, and every
 * lookup happens after the descriptor is assigned.
 */
package org.sonar.plugins.javascript.bridge.protobuf;

import com.google.protobuf.GeneratedFile;
import com.google.protobuf.RuntimeVersion;

/**
 * Final and holding only static members, so the whole schema is class-level state that the JVM
 * sets up once, on first active use of any member, and that no subclass can alter.
 */
public final class Estree extends GeneratedFile {
  /**
   * The private constructor means no instance is ever created; everything is reached through the
   * static members.
   */
  private Estree() {}
  static {
    // Runs before the descriptor block further down because static initializers execute in textual
    // order. If the runtime on the classpath does not accept the declared 4.33.1 version for the
    // PUBLIC domain, the call throws, class initialization fails, and no descriptor is built
    // against that runtime. The last argument is the label that identifies this file in that
    // check.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 33,
      /* patch= */ 1,
      /* suffix= */ "",
      "Estree");
  }
  /**
   * Registers nothing because the body is empty, so any registry passed in comes back unchanged.
   * Since the parameter is never read, even null passes through without error.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Overload for the full registry type. It forwards to the lite variant so that both entry points
   * share a single body.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast is required. ExtensionRegistry is a subclass of ExtensionRegistryLite, so without
    // the cast, overload resolution would choose this same method again and recurse until the
    // stack overflows.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Descriptor of the first top-level message, SourceLocation. Like every descriptor field here,
   * it is static final and package-private and is assigned exactly once in the second static
   * block. Java's definite-assignment rule stops compilation if one of those assignments is
   * removed.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_SourceLocation_descriptor;
  /**
   * Reflection table paired with the SourceLocation descriptor. Each message has one descriptor
   * field and one table field, and the 98 pairs are declared in the same order as the message
   * indices used in the static block.
   */
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_SourceLocation_fieldAccessorTable;
  /**
   * Position descriptor, looked up at index 1, immediately after SourceLocation.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Position_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_Position_fieldAccessorTable;
  /**
   * Node descriptor, index 2. Its accessor table names one payload member for every later message
   * type except ArrayElement.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Node_descriptor;
  /**
   * Table for Node, the widest in the file with 97 names. Reflective reads of a Node's payload go
   * through it.
   */
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_Node_fieldAccessorTable;
  /**
   * Program descriptor, index 3, the first of the messages that Node can carry as a payload.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Program_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_Program_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ExportAllDeclaration_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ExportAllDeclaration_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Literal_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_Literal_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Identifier_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_Identifier_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ExportDefaultDeclaration_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ExportDefaultDeclaration_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_YieldExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_YieldExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_UpdateExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_UpdateExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_UnaryExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_UnaryExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ThisExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ThisExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_TemplateLiteral_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_TemplateLiteral_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_TaggedTemplateExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_TaggedTemplateExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_SequenceExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_SequenceExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ObjectExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ObjectExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_SpreadElement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_SpreadElement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Property_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_Property_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_AssignmentPattern_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_AssignmentPattern_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_RestElement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_RestElement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ArrayPattern_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ArrayPattern_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ObjectPattern_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ObjectPattern_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_PrivateIdentifier_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_PrivateIdentifier_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_NewExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_NewExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Super_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_Super_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_MetaProperty_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_MetaProperty_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_MemberExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_MemberExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_LogicalExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_LogicalExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ImportExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ImportExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_BlockStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_BlockStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ConditionalExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ConditionalExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ClassExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ClassExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ClassBody_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ClassBody_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_StaticBlock_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_StaticBlock_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_PropertyDefinition_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_PropertyDefinition_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_MethodDefinition_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_MethodDefinition_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ChainExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ChainExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_CallExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_CallExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_BinaryExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_BinaryExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_AwaitExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_AwaitExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_AssignmentExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_AssignmentExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ArrowFunctionExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ArrowFunctionExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ArrayExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ArrayExpression_fieldAccessorTable;
  /**
   * ArrayElement descriptor, index 43. Unlike its neighbours, it has no matching member in Node's
   * table, so a Node cannot hold one directly as its payload.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ArrayElement_descriptor;
  /**
   * Table for ArrayElement. It is still built, so reflective access works for this message even
   * though Node never wraps it.
   */
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ArrayElement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ClassDeclaration_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ClassDeclaration_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_FunctionDeclaration_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_FunctionDeclaration_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ExportNamedDeclaration_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ExportNamedDeclaration_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ExportSpecifier_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ExportSpecifier_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_VariableDeclaration_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_VariableDeclaration_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_VariableDeclarator_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_VariableDeclarator_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ImportDeclaration_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ImportDeclaration_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ImportNamespaceSpecifier_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ImportNamespaceSpecifier_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ImportDefaultSpecifier_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ImportDefaultSpecifier_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ImportSpecifier_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ImportSpecifier_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ForOfStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ForOfStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ForInStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ForInStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ForStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ForStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_DoWhileStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_DoWhileStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_WhileStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_WhileStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_TryStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_TryStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_CatchClause_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_CatchClause_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ThrowStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ThrowStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_SwitchStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_SwitchStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_SwitchCase_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_SwitchCase_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_IfStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_IfStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ContinueStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ContinueStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_BreakStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_BreakStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_LabeledStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_LabeledStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ReturnStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ReturnStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_WithStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_WithStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_DebuggerStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_DebuggerStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_EmptyStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_EmptyStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ExpressionStatement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ExpressionStatement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_TemplateElement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_TemplateElement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_FunctionExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_FunctionExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ExportAssignment_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ExportAssignment_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_TSImportEqualsDeclaration_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_TSImportEqualsDeclaration_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_TSQualifiedName_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_TSQualifiedName_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_TSExternalModuleReference_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_TSExternalModuleReference_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_TSModuleBlock_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_TSModuleBlock_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_TSModuleDeclaration_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_TSModuleDeclaration_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_TSParameterProperty_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_TSParameterProperty_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JSXElement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_JSXElement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JSXFragment_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_JSXFragment_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JSXOpeningElement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_JSXOpeningElement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JSXClosingElement_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_JSXClosingElement_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JSXOpeningFragment_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_JSXOpeningFragment_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JSXClosingFragment_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_JSXClosingFragment_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JSXAttribute_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_JSXAttribute_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JSXIdentifier_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_JSXIdentifier_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JSXMemberExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_JSXMemberExpression_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JSXNamespacedName_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_JSXNamespacedName_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JSXSpreadAttribute_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_JSXSpreadAttribute_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JSXExpressionContainer_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_JSXExpressionContainer_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JSXSpreadChild_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_JSXSpreadChild_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JSXText_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_JSXText_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_JSXEmptyExpression_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_JSXEmptyExpression_fieldAccessorTable;
  /**
   * UnknownNode descriptor, the last message at index 97, which is also the last payload member
   * named in Node's table.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_UnknownNode_descriptor;
  /**
   * Table for UnknownNode. It is built from an empty name list because the message has no members
   * to expose.
   */
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_UnknownNode_fieldAccessorTable;

  /**
   * Returns the file descriptor parsed in the static block. A call from outside starts class
   * initialization first, and the JVM holds other threads until that finishes, so outside callers
   * get the finished value, not null.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final because it is assigned inside the static block instead of at its declaration. It is
   * set once and never reassigned in this class.
   */
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized schema, written as string literals that the compiler joins into a single
    // array element. The escapes stand for raw bytes, so a hand edit must keep the encoding valid,
    // or the parse below throws and class initialization fails.
    java.lang.String[] descriptorData = {
      "\n\014estree.proto\"R\n\016SourceLocation\022\016\n\006so" +
      "urce\030\001 \001(\t\022\030\n\005start\030\002 \001(\0132\t.Position\022\026\n\003" +
      "end\030\003 \001(\0132\t.Position\"(\n\010Position\022\014\n\004lin" +
      "e\030\001 \001(\005\022\016\n\006column\030\002 \001(\005\"\246\"\n\004Node\022\027\n\004typ" +
      "e\030\001 \001(\0162\t.NodeType\022\034\n\003loc\030\002 \001(\0132\017.Sourc" +
      "eLocation\022\033\n\007program\030\003 \001(\0132\010.ProgramH\000\0225" +
      "\n\024exportAllDeclaration\030\004 \001(\0132\025.ExportAll" +
      "DeclarationH\000\022!\n\nidentifier\030\005 \001(\0132\013.Iden" +
      "tifierH\000\022=\n\030exportDefaultDeclaration\030\006 \001(" +
      "\0132\031.ExportDefaultDeclarationH\000\022+\n\017yieldE" +
      "xpression\030\007 \001(\0132\020.YieldExpressionH\000\022-\n\020u" +
      "pdateExpression\030\010 \001(\0132\021.UpdateExpressionH" +
      "\000\022+\n\017unaryExpression\030\t \001(\0132\020.UnaryExpress" +
      "ionH\000\022)\n\016thisExpression\030\n \001(\0132\017.ThisExpr" +
      "essionH\000\022+\n\017templateLiteral\030\013 \001(\0132\020.Templ" +
      "ateLiteralH\000\022=\n\030taggedTemplateExpression\030" +
      "\014 \001(\0132\031.TaggedTemplateExpressionH\000\0221\n\022seq" +
      "uenceExpression\030\r \001(\0132\023.SequenceExpressio" +
      "nH\000\022-\n\020objectExpression\030\016 \001(\0132\021.ObjectExp" +
      "ressionH\000\022\'\n\rspreadElement\030\017 \001(\0132\016.Spread" +
      "ElementH\000\022\035\n\010property\030\020 \001(\0132\t.PropertyH\000\022" +
      "/\n\021assignmentPattern\030\021 \001(\0132\022.AssignmentPa" +
      "tternH\000\022#\n\013restElement\030\022 \001(\0132\014.RestElemen" +
      "tH\000\022%\n\014arrayPattern\030\023 \001(\0132\r.ArrayPatternH" +
      "\000\022\'\n\robjectPattern\030\024 \001(\0132\016.ObjectPatternH" +
      "\000\022/\n\021privateIdentifier\030\025 \001(\0132\022.PrivateId" +
      "entifierH\000\022\'\n\rnewExpression\030\026 \001(\0132\016.NewE" +
      "xpressionH\000\022\027\n\005super\030\027 \001(\0132\006.SuperH\000\022%\n\f" +
      "metaProperty\030\030 \001(\0132\r.MetaPropertyH\000\022-\n\020me" +
      "mberExpression\030\031 \001(\0132\021.MemberExpressionH\000" +
      "\022/\n\021logicalExpression\030\032 \001(\0132\022.LogicalExpr" +
      "essionH\000\022-\n\020importExpression\030\033 \001(\0132\021.Impo" +
      "rtExpressionH\000\022)\n\016blockStatement\030\034 \001(\0132\017." +
      "BlockStatementH\000\0227\n\025conditionalExpressio" +
      "n\030\035 \001(\0132\026.ConditionalExpressionH\000\022+\n\017clas" +
      "sExpression\030\036 \001(\0132\020.ClassExpressionH\000\022\037\n\t" +
      "classBody\030\037 \001(\0132\n.ClassBodyH\000\022#\n\013staticBl" +
      "ock\030  \001(\0132\014.StaticBlockH\000\0221\n\022propertyDefi" +
      "nition\030! \001(\0132\023.PropertyDefinitionH\000\022-\n\020me" +
      "thodDefinition\030\" \001(\0132\021.MethodDefinitionH\000" +
      "\022+\n\017chainExpression\030# \001(\0132\020.ChainExpressi" +
      "onH\000\022)\n\016callExpression\030$ \001(\0132\017.CallExpres" +
      "sionH\000\022-\n\020binaryExpression\030% \001(\0132\021.Binary" +
      "ExpressionH\000\022+\n\017awaitExpression\030& \001(\0132\020.A" +
      "waitExpressionH\000\0225\n\024assignmentExpression\030" +
      "\' \001(\0132\025.AssignmentExpressionH\000\022;\n\027arrowF" +
      "unctionExpression\030( \001(\0132\030.ArrowFunctionE" +
      "xpressionH\000\022+\n\017arrayExpression\030) \001(\0132\020.Ar" +
      "rayExpressionH\000\022-\n\020classDeclaration\030* \001(\013" +
      "2\021.ClassDeclarationH\000\0223\n\023functionDeclarat" +
      "ion\030+ \001(\0132\024.FunctionDeclarationH\000\0229\n\026expo" +
      "rtNamedDeclaration\030, \001(\0132\027.ExportNamedDe" +
      "clarationH\000\022+\n\017exportSpecifier\030- \001(\0132\020.Expo" +
      "rtSpecifierH\000\0223\n\023variableDeclaration\030. \001(" +
      "\0132\024.VariableDeclarationH\000\0221\n\022variableDecla" +
      "rator\030/ \001(\0132\023.VariableDeclaratorH\000\022/\n\021imp" +
      "ortDeclaration\0300 \001(\0132\022.ImportDeclarationH" +
      "\000\022=\n\030importNamespaceSpecifier\0301 \001(\0132\031.Imp" +
      "ortNamespaceSpecifierH\000\0229\n\026importDefaultS" +
      "pecifier\0302 \001(\0132\027.ImportDefaultSpecifierH\000" +
      "\022+\n\017importSpecifier\0303 \001(\0132\020.ImportSpecifie" +
      "rH\000\022)\n\016forOfStatement\0304 \001(\0132\017.ForOfStatem" +
      "entH\000\022)\n\016forInStatement\0305 \001(\0132\017.ForInStat" +
      "ementH\000\022%\n\014forStatement\0306 \001(\0132\r.ForStatem" +
      "entH\000\022-\n\020doWhileStatement\0307 \001(\0132\021.DoWhil" +
      "eStatementH\000\022)\n\016whileStatement\0308 \001(\0132\017.W" +
      "hileStatementH\000\022%\n\014tryStatement\0309 \001(\0132\r." +
      "TryStatementH\000\022#\n\013catchClause\030: \001(\0132\014.Cat" +
      "chClauseH\000\022)\n\016throwStatement\030; \001(\0132\017.Thro" +
      "wStatementH\000\022+\n\017switchStatement\030< \001(\0132\020.S" +
      "witchStatementH\000\022!\n\nswitchCase\030= \001(\0132\013.Sw" +
      "itchCaseH\000\022#\n\013ifStatement\030> \001(\0132\014.IfState" +
      "mentH\000\022/\n\021continueStatement\030? \001(\0132\022.Conti" +
      "nueStatementH\000\022)\n\016breakStatement\030@ \001(\0132\017." +
      "BreakStatementH\000\022-\n\020labeledStatement\030A \001(" +
      "\0132\021.LabeledStatementH\000\022+\n\017returnStatement" +
      "\030B \001(\0132\020.ReturnStatementH\000\022\'\n\rwithStateme" +
      "nt\030C \001(\0132\016.WithStatementH\000\022/\n\021debuggerSt" +
      "atement\030D \001(\0132\022.DebuggerStatementH\000\022)\n\016em" +
      "ptyStatement\030E \001(\0132\017.EmptyStatementH\000\0223\n\023" +
      "expressionStatement\030F \001(\0132\024.ExpressionSta" +
      "tementH\000\022\033\n\007literal\030G \001(\0132\010.LiteralH\000\022+\n\017" +
      "templateElement\030H \001(\0132\020.TemplateElementH\000" +
      "\0221\n\022functionExpression\030I \001(\0132\023.FunctionEx" +
      "pressionH\000\022-\n\020exportAssignment\030J \001(\0132\021.Ex" +
      "portAssignmentH\000\022?\n\031tSImportEqualsDeclara" +
      "tion\030K \001(\0132\032.TSImportEqualsDeclarationH\000\022" +
      "+\n\017tSQualifiedName\030L \001(\0132\020.TSQualifiedNam" +
      "eH\000\022?\n\031tSExternalModuleReference\030M \001(\0132\032." +
      "TSExternalModuleReferenceH\000\022\'\n\rtSModuleB" +
      "lock\030N \001(\0132\016.TSModuleBlockH\000\0223\n\023tSModuleD" +
      "eclaration\030O \001(\0132\024.TSModuleDeclarationH\000\022" +
      "3\n\023tSParameterProperty\030P \001(\0132\024.TSParamete" +
      "rPropertyH\000\022!\n\njSXElement\030Q \001(\0132\013.JSXElem" +
      "entH\000\022#\n\013jSXFragment\030R \001(\0132\014.JSXFragmentH" +
      "\000\022/\n\021jSXOpeningElement\030S \001(\0132\022.JSXOpening" +
      "ElementH\000\022/\n\021jSXClosingElement\030T \001(\0132\022.JS" +
      "XClosingElementH\000\0221\n\022jSXOpeningFragment\030U " +
      "\001(\0132\023.JSXOpeningFragmentH\000\0221\n\022jSXClosingFr" +
      "agment\030V \001(\0132\023.JSXClosingFragmentH\000\022%\n\014jS" +
      "XAttribute\030W \001(\0132\r.JSXAttributeH\000\022\'\n\rjSXI" +
      "dentifier\030X \001(\0132\016.JSXIdentifierH\000\0223\n\023jSXMe" +
      "mberExpression\030Y \001(\0132\024.JSXMemberExpressio" +
      "nH\000\022/\n\021jSXNamespacedName\030Z \001(\0132\022.JSXNames" +
      "pacedNameH\000\0221\n\022jSXSpreadAttribute\030[ \001(\0132\023." +
      "JSXSpreadAttributeH\000\0229\n\026jSXExpressionConta" +
      "iner\030\\ \001(\0132\027.JSXExpressionContainerH\000\022)\n\016" +
      "jSXSpreadChild\030] \001(\0132\017.JSXSpreadChildH\000\022\033" +
      "\n\007jSXText\030^ \001(\0132\010.JSXTextH\000\0221\n\022jSXEmptyExp" +
      "ression\030_ \001(\0132\023.JSXEmptyExpressionH\000\022$\n\013u" +
      "nknownNode\030\350\007 \001(\0132\014.UnknownNodeH\000B\006\n\004nod" +
      "e\"2\n\007Program\022\022\n\nsourceType\030\001 \001(\t\022\023\n\004body" +
      "\030\002 \003(\0132\005.Node\"X\n\024ExportAllDeclaration\022\034\n" +
      "\010exported\030\001 \001(\0132\005.NodeH\000\210\001\001\022\025\n\006source\030\002 " +
      "\001(\0132\005.NodeB\013\n\t_exported\"\305\001\n\007Literal\022\013\n\003r" +
      "aw\030\001 \001(\t\022\023\n\006bigint\030\002 \001(\tH\001\210\001\001\022\024\n\007pattern\030" +
      "\003 \001(\tH\002\210\001\001\022\022\n\005flags\030\004 \001(\tH\003\210\001\001\022\025\n\013value" +
      "String\030\005 \001(\tH\000\022\026\n\014valueBoolean\030\006 \001(\010H\000\022\025" +
      "\n\013valueNumber\030\007 \001(\005H\000B\007\n\005valueB\t\n\007_bigint" +
      "B\n\n\010_patternB\010\n\006_flags\"\032\n\nIdentifier\022\014\n\004" +
      "name\030\001 \001(\t\"6\n\030ExportDefaultDeclaration\022\032" +
      "\n\013declaration\030\001 \001(\0132\005.Node\"N\n\017YieldExpre" +
      "ssion\022\034\n\010argument\030\001 \001(\0132\005.NodeH\000\210\001\001\022\020\n\010de" +
      "legate\030\002 \001(\010B\013\n\t_argument\"M\n\020UpdateExpre" +
      "ssion\022\020\n\010operator\030\001 \001(\t\022\027\n\010argument\030\002 \001(\013" +
      "2\005.Node\022\016\n\006prefix\030\003 \001(\b\"L\n\017UnaryExpressio" +
      "n\022\020\n\010operator\030\001 \001(\t\022\016\n\006prefix\030\002 \001(\b\022\027\n\010a" +
      "rgument\030\003 \001(\0132\005.Node\"\020\n\016ThisExpression\"D" +
      "\n\017TemplateLiteral\022\025\n\006quasis\030\001 \003(\0132\005.Node\022" +
      "\032\n\013expressions\030\002 \003(\0132\005.Node\"D\n\030TaggedTemp" +
      "lateExpression\022\022\n\003tag\030\001 \001(\0132\005.Node\022\024\n\005qu" +
      "asi\030\002 \001(\0132\005.Node\"0\n\022SequenceExpression\022\032\n" +
      "\013expressions\030\001 \003(\0132\005.Node\"-\n\020ObjectExpres" +
      "sion\022\031\n\nproperties\030\001 \003(\0132\005.Node\"(\n\rSpread" +
      "Element\022\027\n\010argument\030\001 \001(\0132\005.Node\"w\n\010Prop" +
      "erty\022\022\n\003key\030\001 \001(\0132\005.Node\022\024\n\005value\030\002 \001(\0132\005" +
      ".Node\022\014\n\004kind\030\003 \001(\t\022\016\n\006method\030\004 \001(\b\022\021\n\tsh" +
      "orthand\030\005 \001(\b\022\020\n\010computed\030\006 \001(\b\">\n\021Assignm" +
      "entPattern\022\023\n\004left\030\001 \001(\0132\005.Node\022\024\n\005right\030" +
      "\002 \001(\0132\005.Node\"&\n\013RestElement\022\027\n\010argument\030" +
      "\001 \001(\0132\005.Node\"/\n\014ArrayPattern\022\037\n\010elements\030" +
      "\001 \003(\0132\r.ArrayElement\"*\n\rObjectPattern\022\031\n\n" +
      "properties\030\001 \003(\0132\005.Node\"!\n\021PrivateIdentif" +
      "ier\022\014\n\004name\030\001 \001(\t\"@\n\rNewExpression\022\025\n\006cal" +
      "lee\030\001 \001(\0132\005.Node\022\030\n\targuments\030\002 \003(\0132\005.Nod" +
      "e\"\007\n\005Super\"<\n\014MetaProperty\022\023\n\004meta\030\001 \001(\0132" +
      "\005.Node\022\027\n\010property\030\002 \001(\0132\005.Node\"f\n\020Membe" +
      "rExpression\022\025\n\006object\030\001 \001(\0132\005.Node\022\027\n\010pro" +
      "perty\030\002 \001(\0132\005.Node\022\020\n\010computed\030\003 \001(\b\022\020\n\010o" +
      "ptional\030\004 \001(\b\"P\n\021LogicalExpression\022\020\n\010ope" +
      "rator\030\001 \001(\t\022\023\n\004left\030\002 \001(\0132\005.Node\022\024\n\005right" +
      "\030\003 \001(\0132\005.Node\")\n\020ImportExpression\022\025\n\006sou" +
      "rce\030\001 \001(\0132\005.Node\"%\n\016BlockStatement\022\023\n\004bo" +
      "dy\030\001 \003(\0132\005.Node\"a\n\025ConditionalExpression\022" +
      "\023\n\004test\030\001 \001(\0132\005.Node\022\030\n\talternate\030\002 \001(\0132" +
      "\005.Node\022\031\n\nconsequent\030\003 \001(\0132\005.Node\"t\n\017Cla" +
      "ssExpression\022\026\n\002id\030\001 \001(\0132\005.NodeH\000\210\001\001\022\036\n\n" +
      "superClass\030\002 \001(\0132\005.NodeH\001\210\001\001\022\023\n\004body\030\003 \001(" +
      "\0132\005.NodeB\005\n\003_idB\r\n\013_superClass\" \n\tClassB" +
      "ody\022\023\n\004body\030\001 \003(\0132\005.Node\"\"\n\013StaticBlock\022" +
      "\023\n\004body\030\001 \003(\0132\005.Node\"o\n\022PropertyDefinitio" +
      "n\022\022\n\003key\030\001 \001(\0132\005.Node\022\031\n\005value\030\002 \001(\0132\005.No" +
      "deH\000\210\001\001\022\020\n\010computed\030\003 \001(\b\022\016\n\006static\030\004 \001(\b" +
      "B\010\n\006_value\"l\n\020MethodDefinition\022\022\n\003key\030\001 " +
      "\001(\0132\005.Node\022\024\n\005value\030\002 \001(\0132\005.Node\022\014\n\004kind" +
      "\030\003 \001(\t\022\020\n\010computed\030\004 \001(\b\022\016\n\006static\030\005 \001(\b\"," +
      "\n\017ChainExpression\022\031\n\nexpression\030\001 \001(\0132\005." +
      "Node\"S\n\016CallExpression\022\020\n\010optional\030\001 \001(\b\022" +
      "\025\n\006callee\030\002 \001(\0132\005.Node\022\030\n\targuments\030\003 \003(\013" +
      "2\005.Node\"O\n\020BinaryExpression\022\020\n\010operator\030\001" +
      " \001(\t\022\023\n\004left\030\002 \001(\0132\005.Node\022\024\n\005right\030\003 \001(\0132" +
      "\005.Node\"*\n\017AwaitExpression\022\027\n\010argument\030\001 " +
      "\001(\0132\005.Node\"S\n\024AssignmentExpression\022\020\n\010ope" +
      "rator\030\001 \001(\t\022\023\n\004left\030\002 \001(\0132\005.Node\022\024\n\005right" +
      "\030\003 \001(\0132\005.Node\"\235\001\n\027ArrowFunctionExpression" +
      "\022\022\n\nexpression\030\001 \001(\b\022\023\n\004body\030\002 \001(\0132\005.Node" +
      "\022\025\n\006params\030\003 \003(\0132\005.Node\022\026\n\tgenerator\030\004 \001(" +
      "\bH\000\210\001\001\022\022\n\005async\030\005 \001(\bH\001\210\001\001B\014\n\n_generatorB" +
      "\010\n\006_async\"2\n\017ArrayExpression\022\037\n\010elements" +
      "\030\001 \003(\0132\r.ArrayElement\"7\n\014ArrayElement\022\033\n\007" +
      "element\030\001 \001(\0132\005.NodeH\000\210\001\001B\n\n\010_element\"u\n" +
      "\020ClassDeclaration\022\026\n\002id\030\001 \001(\0132\005.NodeH\000\210\001\001" +
      "\022\036\n\nsuperClass\030\002 \001(\0132\005.NodeH\001\210\001\001\022\023\n\004body" +
      "\030\003 \001(\0132\005.NodeB\005\n\003_idB\r\n\013_superClass\"\230\001\n\023" +
      "FunctionDeclaration\022\021\n\002id\030\001 \001(\0132\005.Node\022\023\n" +
      "\004body\030\002 \001(\0132\005.Node\022\025\n\006params\030\003 \003(\0132\005.Node" +
      "\022\026\n\tgenerator\030\004 \001(\bH\000\210\001\001\022\022\n\005async\030\005 \001(\bH\001" +
      "\210\001\001B\014\n\n_generatorB\010\n\006_async\"\213\001\n\026ExportNa" +
      "medDeclaration\022\037\n\013declaration\030\001 \001(\0132\005.No" +
      "deH\000\210\001\001\022\031\n\nspecifiers\030\002 \003(\0132\005.Node\022\032\n\006so" +
      "urce\030\003 \001(\0132\005.NodeH\001\210\001\001B\016\n\014_declarationB\t\n" +
      "\007_source\"@\n\017ExportSpecifier\022\027\n\010exported\030\001" +
      " \001(\0132\005.Node\022\024\n\005local\030\002 \001(\0132\005.Node\"@\n\023Var" +
      "iableDeclaration\022\033\n\014declarations\030\001 \003(\0132\005" +
      ".Node\022\014\n\004kind\030\002 \001(\t\"J\n\022VariableDeclarator" +
      "\022\021\n\002id\030\001 \001(\0132\005.Node\022\030\n\004init\030\002 \001(\0132\005.NodeH" +
      "\000\210\001\001B\007\n\005_init\"E\n\021ImportDeclaration\022\031\n\nspe" +
      "cifiers\030\001 \003(\0132\005.Node\022\025\n\006source\030\002 \001(\0132\005.No" +
      "de\"0\n\030ImportNamespaceSpecifier\022\024\n\005local\030\001" +
      " \001(\0132\005.Node\".\n\026ImportDefaultSpecifier\022\024\n\005" +
      "local\030\001 \001(\0132\005.Node\"@\n\017ImportSpecifier\022\027\n\010" +
      "imported\030\001 \001(\0132\005.Node\022\024\n\005local\030\002 \001(\0132\005.No" +
      "de\"_\n\016ForOfStatement\022\r\n\005await\030\001 \001(\b\022\023\n\004le" +
      "ft\030\002 \001(\0132\005.Node\022\024\n\005right\030\003 \001(\0132\005.Node\022\023\n\004" +
      "body\030\004 \001(\0132\005.Node\"P\n\016ForInStatement\022\023\n\004le" +
      "ft\030\001 \001(\0132\005.Node\022\024\n\005right\030\002 \001(\0132\005.Node\022\023\n\004" +
      "body\030\003 \001(\0132\005.Node\"\220\001\n\014ForStatement\022\030\n\004ini" +
      "t\030\001 \001(\0132\005.NodeH\000\210\001\001\022\030\n\004test\030\002 \001(\0132\005.NodeH" +
      "\001\210\001\001\022\032\n\006update\030\003 \001(\0132\005.NodeH\002\210\001\001\022\023\n\004body" +
      "\030\004 \001(\0132\005.NodeB\007\n\005_initB\007\n\005_testB\t\n\007_updat" +
      "e\"<\n\020DoWhileStatement\022\023\n\004body\030\001 \001(\0132\005.Nod" +
      "e\022\023\n\004test\030\002 \001(\0132\005.Node\":\n\016WhileStatement\022" +
      "\023\n\004test\030\001 \001(\0132\005.Node\022\023\n\004body\030\002 \001(\0132\005.Node" +
      "\"z\n\014TryStatement\022\024\n\005block\030\001 \001(\0132\005.Node\022\033\n" +
      "\007handler\030\002 \001(\0132\005.NodeH\000\210\001\001\022\035\n\tfinalizer\030" +
      "\003 \001(\0132\005.NodeH\001\210\001\001B\n\n\010_handlerB\014\n\n_finaliz" +
      "er\"G\n\013CatchClause\022\031\n\005param\030\001 \001(\0132\005.NodeH" +
      "\000\210\001\001\022\023\n\004body\030\002 \001(\0132\005.NodeB\010\n\006_param\")\n\016Th" +
      "rowStatement\022\027\n\010argument\030\001 \001(\0132\005.Node\"D\n\017" +
      "SwitchStatement\022\033\n\014discriminant\030\001 \001(\0132\005.N" +
      "ode\022\024\n\005cases\030\002 \003(\0132\005.Node\"J\n\nSwitchCase\022\030" +
      "\n\004test\030\001 \001(\0132\005.NodeH\000\210\001\001\022\031\n\nconsequent\030\002 " +
      "\003(\0132\005.NodeB\007\n\005_test\"j\n\013IfStatement\022\023\n\004tes" +
      "t\030\001 \001(\0132\005.Node\022\031\n\nconsequent\030\002 \001(\0132\005.Nod" +
      "e\022\035\n\talternate\030\003 \001(\0132\005.NodeH\000\210\001\001B\014\n\n_alt" +
      "ernate\"8\n\021ContinueStatement\022\031\n\005label\030\001 \001(" +
      "\0132\005.NodeH\000\210\001\001B\010\n\006_label\"5\n\016BreakStatement" +
      "\022\031\n\005label\030\001 \001(\0132\005.NodeH\000\210\001\001B\010\n\006_label\"=\n\020" +
      "LabeledStatement\022\024\n\005label\030\001 \001(\0132\005.Node\022\023\n" +
      "\004body\030\002 \001(\0132\005.Node\"<\n\017ReturnStatement\022\034\n\010" +
      "argument\030\001 \001(\0132\005.NodeH\000\210\001\001B\013\n\t_argument\"" +
      ";\n\rWithStatement\022\025\n\006object\030\001 \001(\0132\005.Node\022\023" +
      "\n\004body\030\002 \001(\0132\005.Node\"\023\n\021DebuggerStatement\"" +
      "\020\n\016EmptyStatement\"V\n\023ExpressionStatement\022\031" +
      "\n\nexpression\030\001 \001(\0132\005.Node\022\026\n\tdirective\030\002 " +
      "\001(\tH\000\210\001\001B\014\n\n_directive\"L\n\017TemplateElement" +
      "\022\014\n\004tail\030\001 \001(\b\022\023\n\006cooked\030\002 \001(\tH\000\210\001\001\022\013\n\003ra" +
      "w\030\003 \001(\tB\t\n\007_cooked\"\243\001\n\022FunctionExpression" +
      "\022\026\n\002id\030\001 \001(\0132\005.NodeH\000\210\001\001\022\023\n\004body\030\002 \001(\0132\005." +
      "Node\022\025\n\006params\030\003 \003(\0132\005.Node\022\026\n\tgenerator\030" +
      "\004 \001(\bH\001\210\001\001\022\022\n\005async\030\005 \001(\bH\002\210\001\001B\005\n\003_idB\014\n\n_" +
      "generatorB\010\n\006_async\"-\n\020ExportAssignment\022\031" +
      "\n\nexpression\030\001 \001(\0132\005.Node\"b\n\031TSImportEqua" +
      "lsDeclaration\022\021\n\002id\030\001 \001(\0132\005.Node\022\036\n\017modu" +
      "leReference\030\002 \001(\0132\005.Node\022\022\n\nimportKind\030\003" +
      " \001(\t\"<\n\017TSQualifiedName\022\023\n\004left\030\001 \001(\0132\005.N" +
      "ode\022\024\n\005right\030\002 \001(\0132\005.Node\"6\n\031TSExternalM" +
      "oduleReference\022\031\n\nexpression\030\001 \001(\0132\005.Node" +
      "\"$\n\rTSModuleBlock\022\023\n\004body\030\001 \003(\0132\005.Node\"Y" +
      "\n\023TSModuleDeclaration\022\021\n\002id\030\001 \001(\0132\005.Node\022" +
      "\030\n\004body\030\002 \001(\0132\005.NodeH\000\210\001\001\022\014\n\004kind\030\003 \001(\tB\007" +
      "\n\005_body\"o\n\023TSParameterProperty\022\032\n\raccess" +
      "ibility\030\001 \001(\tH\000\210\001\001\022\020\n\010readonly\030\002 \001(\b\022\030\n\tp" +
      "arameter\030\003 \001(\0132\005.NodeB\020\n\016_accessibility\"" +
      "{\n\nJSXElement\022\035\n\016openingElement\030\001 \001(\0132\005." +
      "Node\022\"\n\016closingElement\030\002 \001(\0132\005.NodeH\000\210\001\001\022" +
      "\027\n\010children\030\003 \003(\0132\005.NodeB\021\n\017_closingEleme" +
      "nt\"f\n\013JSXFragment\022\036\n\017openingFragment\030\001 \001(" +
      "\0132\005.Node\022\036\n\017closingFragment\030\002 \001(\0132\005.Node" +
      "\022\027\n\010children\030\003 \003(\0132\005.Node\"\215\001\n\021JSXOpening" +
      "Element\022\023\n\004name\030\001 \001(\0132\005.Node\022\031\n\nattribute" +
      "s\030\002 \003(\0132\005.Node\022\023\n\013selfClosing\030\003 \001(\b\022!\n\rt" +
      "ypeArguments\030\004 \001(\0132\005.NodeH\000\210\001\001B\020\n\016_typeAr" +
      "guments\"(\n\021JSXClosingElement\022\023\n\004name\030\001 \001(" +
      "\0132\005.Node\"\024\n\022JSXOpeningFragment\"\024\n\022JSXClo" +
      "singFragment\"H\n\014JSXAttribute\022\023\n\004name\030\001 \001(" +
      "\0132\005.Node\022\031\n\005value\030\002 \001(\0132\005.NodeH\000\210\001\001B\010\n\006_" +
      "value\"\035\n\rJSXIdentifier\022\014\n\004name\030\001 \001(\t\"E\n\023J" +
      "SXMemberExpression\022\025\n\006object\030\001 \001(\0132\005.Node" +
      "\022\027\n\010property\030\002 \001(\0132\005.Node\"B\n\021JSXNamespac" +
      "edName\022\023\n\004name\030\001 \001(\0132\005.Node\022\030\n\tnamespace\030" +
      "\002 \001(\0132\005.Node\"-\n\022JSXSpreadAttribute\022\027\n\010arg" +
      "ument\030\001 \001(\0132\005.Node\"3\n\026JSXExpressionContai" +
      "ner\022\031\n\nexpression\030\001 \001(\0132\005.Node\"+\n\016JSXSpr" +
      "eadChild\022\031\n\nexpression\030\001 \001(\0132\005.Node\"%\n\007J" +
      "SXText\022\013\n\003raw\030\001 \001(\t\022\r\n\005value\030\002 \001(\t\"\024\n\022JS" +
      "XEmptyExpression\"\r\n\013UnknownNode*\317\024\n\010Node" +
      "Type\022\017\n\013ProgramType\020\000\022\034\n\030ExportAllDeclar" +
      "ationType\020\001\022\022\n\016IdentifierType\020\002\022 \n\034Expor" +
      "tDefaultDeclarationType\020\003\022\027\n\023YieldExpres" +
      "sionType\020\004\022\030\n\024UpdateExpressionType\020\005\022\027\n\023" +
      "UnaryExpressionType\020\006\022\026\n\022ThisExpressionT" +
      "ype\020\007\022\027\n\023TemplateLiteralType\020\010\022 \n\034Tagged" +
      "TemplateExpressionType\020\t\022\032\n\026SequenceExpr" +
      "essionType\020\n\022\030\n\024ObjectExpressionType\020\013\022\025" +
      "\n\021SpreadElementType\020\014\022\020\n\014PropertyType\020\r\022" +
      "\031\n\025AssignmentPatternType\020\016\022\023\n\017RestElemen" +
      "tType\020\017\022\024\n\020ArrayPatternType\020\020\022\025\n\021ObjectP" +
      "atternType\020\021\022\031\n\025PrivateIdentifierType\020\022\022" +
      "\025\n\021NewExpressionType\020\023\022\r\n\tSuperType\020\024\022\024\n" +
      "\020MetaPropertyType\020\025\022\030\n\024MemberExpressionT" +
      "ype\020\026\022\031\n\025LogicalExpressionType\020\027\022\030\n\024Impo" +
      "rtExpressionType\020\030\022\026\n\022BlockStatementType" +
      "\020\031\022\035\n\031ConditionalExpressionType\020\032\022\027\n\023Cla" +
      "ssExpressionType\020\033\022\021\n\rClassBodyType\020\034\022\023\n" +
      "\017StaticBlockType\020\035\022\032\n\026PropertyDefinition" +
      "Type\020\036\022\030\n\024MethodDefinitionType\020\037\022\027\n\023Chai" +
      "nExpressionType\020 \022\026\n\022CallExpressionType\020!" +
      "\022\030\n\024BinaryExpressionType\020\"\022\027\n\023AwaitExpre" +
      "ssionType\020#\022\034\n\030AssignmentExpressionType\020" +
      "$\022\037\n\033ArrowFunctionExpressionType\020%\022\027\n\023Arr" +
      "ayExpressionType\020&\022\030\n\024ClassDeclarationTyp" +
      "e\020\'\022\033\n\027FunctionDeclarationType\020(\022\036\n\032Expo" +
      "rtNamedDeclarationType\020)\022\027\n\023ExportSpecif" +
      "ierType\020*\022\033\n\027VariableDeclarationType\020+\022\032\n" +
      "\026VariableDeclaratorType\020,\022\031\n\025ImportDeclar" +
      "ationType\020-\022 \n\034ImportNamespaceSpecifierT" +
      "ype\020.\022\036\n\032ImportDefaultSpecifierType\020/\022\027\n\023" +
      "ImportSpecifierType\0200\022\026\n\022ForOfStatementTy" +
      "pe\0201\022\026\n\022ForInStatementType\0202\022\024\n\020ForState" +
      "mentType\0203\022\030\n\024DoWhileStatementType\0204\022\026\n\022W" +
      "hileStatementType\0205\022\024\n\020TryStatementType\0206" +
      "\022\023\n\017CatchClauseType\0207\022\026\n\022ThrowStatementTy" +
      "pe\0208\022\027\n\023SwitchStatementType\0209\022\022\n\016SwitchCa" +
      "seType\020:\022\023\n\017IfStatementType\020;\022\031\n\025Continu" +
      "eStatementType\020<\022\026\n\022BreakStatementType\020=" +
      "\022\030\n\024LabeledStatementType\020>\022\027\n\023ReturnState" +
      "mentType\020?\022\025\n\021WithStatementType\020@\022\031\n\025Deb" +
      "uggerStatementType\020A\022\026\n\022EmptyStatementTyp" +
      "e\020B\022\033\n\027ExpressionStatementType\020C\022\017\n\013Lite" +
      "ralType\020D\022\027\n\023TemplateElementType\020E\022\032\n\026Fun" +
      "ctionExpressionType\020F\022\032\n\026TSExportAssignm" +
      "entType\020G\022!\n\035TSImportEqualsDeclarationTy" +
      "pe\020H\022\027\n\023TSQualifiedNameType\020I\022!\n\035TSExter" +
      "nalModuleReferenceType\020J\022\025\n\021TSModuleBloc" +
      "kType\020K\022\033\n\027TSModuleDeclarationType\020L\022\033\n\027T" +
      "SParameterPropertyType\020M\022\036\n\032TSTypeAliasD" +
      "eclarationType\020N\022\036\n\032TSInterfaceDeclarati" +
      "onType\020O\022%\n!TSEmptyBodyFunctionExpression" +
      "Type\020P\022\031\n\025TSEnumDeclarationType\020Q\022\031\n\025TSD" +
      "eclareFunctionType\020R\022\"\n\036TSAbstractMethodD" +
      "efinitionType\020S\022$\n TSTypeParameterInstant" +
      "iationType\020T\022\023\n\017JSXFragmentType\020U\022\031\n\025JSX" +
      "OpeningElementType\020V\022\031\n\025JSXClosingElemen" +
      "tType\020W\022\032\n\026JSXOpeningFragmentType\020X\022\032\n\026JS" +
      "XClosingFragmentType\020Y\022\024\n\020JSXAttributeTy" +
      "pe\020Z\022\025\n\021JSXIdentifierType\020[\022\033\n\027JSXMember" +
      "ExpressionType\020\\\022\031\n\025JSXNamespacedNameTy" +
      "pe\020]\022\032\n\026JSXSpreadAttributeType\020^\022\036\n\032JSXE" +
      "xpressionContainerType\020_\022\026\n\022JSXSpreadChi" +
      "ldType\020`\022\017\n\013JSXTextType\020a\022\032\n\026JSXEmptyExp" +
      "ressionType\020b\022\022\n\016JSXElementType\020c\022\024\n\017Unk" +
      "nownNodeType\020\350\007B0\n,org.sonar.plugins.jav" +
      "ascript.bridge.protobufP\001b\006proto3"
    };
    // Parses the serialized data into a FileDescriptor. The empty dependency array means the
    // schema imports no other file, so every type it refers to must be one of its own messages.
    // This assignment must come before the getDescriptor() calls below; otherwise they would
    // return null and getMessageType would throw a NullPointerException.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // getMessageType takes a position among the top-level messages, in declaration order, and
    // SourceLocation is first. The 98 lookups below run from 0 to 97 with no gaps, so inserting a
    // message into the schema shifts the index of every message after it.
    internal_static_SourceLocation_descriptor =
      getDescriptor().getMessageType(0);
    // Names are the camel-cased member names, in declaration order. When the message class first
    // sets up its accessors, the table uses them to find the matching get/set/has methods by
    // reflection, so a misspelled or reordered entry breaks reflective access rather than
    // compilation.
    internal_static_SourceLocation_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_SourceLocation_descriptor,
        new java.lang.String[] { "Source", "Start", "End", });
    // Index 1; the lookup trusts the position alone and does not compare names, so the index must
    // match where Position sits in the serialized data.
    internal_static_Position_descriptor =
      getDescriptor().getMessageType(1);
    // Line and Column, two names for two fields. With no group in this message, the name count
    // equals the field count.
    internal_static_Position_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_Position_descriptor,
        new java.lang.String[] { "Line", "Column", });
    // Index 2; Node comes after the two location messages and before every payload message.
    internal_static_Node_descriptor =
      getDescriptor().getMessageType(2);
    // Fields are listed first and group names after, so the order is Type, Loc, 94 payload members
    // in declaration order, then "Node", which names the group holding at most one payload at a
    // time. Count: 2 + 94 + 1 = 97 entries.
    internal_static_Node_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_Node_descriptor,
        new java.lang.String[] { "Type", "Loc", "Program", "ExportAllDeclaration", "Identifier", "ExportDefaultDeclaration", "YieldExpression", "UpdateExpression", "UnaryExpression", "ThisExpression", "TemplateLiteral", "TaggedTemplateExpression", "SequenceExpression", "ObjectExpression", "SpreadElement", "Property", "AssignmentPattern", "RestElement", "ArrayPattern", "ObjectPattern", "PrivateIdentifier", "NewExpression", "Super", "MetaProperty", "MemberExpression", "LogicalExpression", "ImportExpression", "BlockStatement", "ConditionalExpression", "ClassExpression", "ClassBody", "StaticBlock", "PropertyDefinition", "MethodDefinition", "ChainExpression", "CallExpression", "BinaryExpression", "AwaitExpression", "AssignmentExpression", "ArrowFunctionExpression", "ArrayExpression", "ClassDeclaration", "FunctionDeclaration", "ExportNamedDeclaration", "ExportSpecifier", "VariableDeclaration", "VariableDeclarator", "ImportDeclaration", "ImportNamespaceSpecifier", "ImportDefaultSpecifier", "ImportSpecifier", "ForOfStatement", "ForInStatement", "ForStatement", "DoWhileStatement", "WhileStatement", "TryStatement", "CatchClause", "ThrowStatement", "SwitchStatement", "SwitchCase", "IfStatement", "ContinueStatement", "BreakStatement", "LabeledStatement", "ReturnStatement", "WithStatement", "DebuggerStatement", "EmptyStatement", "ExpressionStatement", "Literal", "TemplateElement", "FunctionExpression", "ExportAssignment", "TSImportEqualsDeclaration", "TSQualifiedName", "TSExternalModuleReference", "TSModuleBlock", "TSModuleDeclaration", "TSParameterProperty", "JSXElement", "JSXFragment", "JSXOpeningElement", "JSXClosingElement", "JSXOpeningFragment", "JSXClosingFragment", "JSXAttribute", "JSXIdentifier", "JSXMemberExpression", "JSXNamespacedName", "JSXSpreadAttribute", "JSXExpressionContainer", "JSXSpreadChild", "JSXText", "JSXEmptyExpression", "UnknownNode", "Node", });
    // Index 3; from here to index 97, every message except ArrayElement has a same-named member in
    // Node's table.
    internal_static_Program_descriptor =
      getDescriptor().getMessageType(3);
    // SourceType then Body, in declaration order; sorting these names would attach the accessors
    // to the wrong members.
    internal_static_Program_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_Program_descriptor,
        new java.lang.String[] { "SourceType", "Body", });
    // Index 4 gives ExportAllDeclaration, the second payload kind in both the message order and
    // Node's member order.
    internal_static_ExportAllDeclaration_descriptor =
      getDescriptor().getMessageType(4);
    // Two names, Exported then Source, with no group name after them, so the table exposes exactly
    // two field accessors.
    internal_static_ExportAllDeclaration_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ExportAllDeclaration_descriptor,
        new java.lang.String[] { "Exported", "Source", });
    // Index 5 is Literal, although its member in Node's table is near the end; message index and
    // Node member position are independent orderings.
    internal_static_Literal_descriptor =
      getDescriptor().getMessageType(5);
    // Seven field names followed by "Value", which the table treats as a group name, not a field.
    // Count: 7 field accessors plus 1 group accessor makes 8 entries.
    internal_static_Literal_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_Literal_descriptor,
        new java.lang.String[] { "Raw", "Bigint", "Pattern", "Flags", "ValueString", "ValueBoolean", "ValueNumber", "Value", });
    // Index 6, Identifier; from here on, message order and Node member order match again until
    // Literal's member appears late in Node's list.
    internal_static_Identifier_descriptor =
      getDescriptor().getMessageType(6);
    // A single field name and no group, so a reflective reader of an Identifier sees exactly one
    // accessor.
    internal_static_Identifier_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_Identifier_descriptor,
        new java.lang.String[] { "Name", });
    // Index 7 selects ExportDefaultDeclaration's descriptor.
    internal_static_ExportDefaultDeclaration_descriptor =
      getDescriptor().getMessageType(7);
    // The single name Declaration; the table has one field accessor and no group accessor.
    internal_static_ExportDefaultDeclaration_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ExportDefaultDeclaration_descriptor,
        new java.lang.String[] { "Declaration", });
    // Index 8 selects YieldExpression.
    internal_static_YieldExpression_descriptor =
      getDescriptor().getMessageType(8);
    // Argument before Delegate, matching declaration order; swapping them would attach each
    // accessor to the other member's methods.
    internal_static_YieldExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_YieldExpression_descriptor,
        new java.lang.String[] { "Argument", "Delegate", });
    // Index 9 selects UpdateExpression.
    internal_static_UpdateExpression_descriptor =
      getDescriptor().getMessageType(9);
    // Operator, Argument, Prefix: here Prefix comes last, whereas UnaryExpression's table puts
    // Prefix second, so each table has to follow its own message's declaration.
    internal_static_UpdateExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_UpdateExpression_descriptor,
        new java.lang.String[] { "Operator", "Argument", "Prefix", });
    // Index 10 selects UnaryExpression, which directly follows UpdateExpression in the schema.
    internal_static_UnaryExpression_descriptor =
      getDescriptor().getMessageType(10);
    // Operator, Prefix, Argument; the same three names as UpdateExpression, but in a different
    // order taken from this message's own declarations.
    internal_static_UnaryExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_UnaryExpression_descriptor,
        new java.lang.String[] { "Operator", "Prefix", "Argument", });
    // Index 11 selects ThisExpression.
    internal_static_ThisExpression_descriptor =
      getDescriptor().getMessageType(11);
    // Empty name array: ThisExpression has no fields and no groups, so its table holds no
    // accessors, and the Node member of that name alone records that such a node is present.
    internal_static_ThisExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ThisExpression_descriptor,
        new java.lang.String[] { });
    // Index 12 selects TemplateLiteral.
    internal_static_TemplateLiteral_descriptor =
      getDescriptor().getMessageType(12);
    // Quasis then Expressions, two names matching two members in declaration order.
    internal_static_TemplateLiteral_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_TemplateLiteral_descriptor,
        new java.lang.String[] { "Quasis", "Expressions", });
    // Index 13 selects TaggedTemplateExpression.
    internal_static_TaggedTemplateExpression_descriptor =
      getDescriptor().getMessageType(13);
    // Tag then Quasi; note the singular Quasi here compared with TemplateLiteral's plural Quasis,
    // each spelled as its own message declares it.
    internal_static_TaggedTemplateExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_TaggedTemplateExpression_descriptor,
        new java.lang.String[] { "Tag", "Quasi", });
    // Index 14 selects SequenceExpression.
    internal_static_SequenceExpression_descriptor =
      getDescriptor().getMessageType(14);
    // The single name Expressions, so the table resolves one accessor.
    internal_static_SequenceExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_SequenceExpression_descriptor,
        new java.lang.String[] { "Expressions", });
    // Index 15 selects ObjectExpression.
    internal_static_ObjectExpression_descriptor =
      getDescriptor().getMessageType(15);
    // Properties is the only name; ObjectPattern at index 21 uses the same name in its own,
    // separate table.
    internal_static_ObjectExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ObjectExpression_descriptor,
        new java.lang.String[] { "Properties", });
    // Index 16 selects SpreadElement.
    internal_static_SpreadElement_descriptor =
      getDescriptor().getMessageType(16);
    // Argument alone, the same name that RestElement, AwaitExpression and ThrowStatement use in
    // their own tables.
    internal_static_SpreadElement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_SpreadElement_descriptor,
        new java.lang.String[] { "Argument", });
    // Index 17 selects Property.
    internal_static_Property_descriptor =
      getDescriptor().getMessageType(17);
    // Six names in declaration order: Key, Value, Kind, and then three flags. The count has to
    // stay at six to match the six members the table resolves.
    internal_static_Property_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_Property_descriptor,
        new java.lang.String[] { "Key", "Value", "Kind", "Method", "Shorthand", "Computed", });
    // Index 18 selects AssignmentPattern.
    internal_static_AssignmentPattern_descriptor =
      getDescriptor().getMessageType(18);
    // Left then Right, the same pair that TSQualifiedName uses in its own table.
    internal_static_AssignmentPattern_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_AssignmentPattern_descriptor,
        new java.lang.String[] { "Left", "Right", });
    // Index 19 selects RestElement.
    internal_static_RestElement_descriptor =
      getDescriptor().getMessageType(19);
    // A single Argument name with no group after it.
    internal_static_RestElement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_RestElement_descriptor,
        new java.lang.String[] { "Argument", });
    // Index 20 selects ArrayPattern.
    internal_static_ArrayPattern_descriptor =
      getDescriptor().getMessageType(20);
    // Elements is the only name; ArrayExpression's table at index 42 has the same single name.
    internal_static_ArrayPattern_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ArrayPattern_descriptor,
        new java.lang.String[] { "Elements", });
    // Index 21 selects ObjectPattern.
    internal_static_ObjectPattern_descriptor =
      getDescriptor().getMessageType(21);
    // Properties is the only name, as in ObjectExpression; each table is still built against its
    // own descriptor.
    internal_static_ObjectPattern_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ObjectPattern_descriptor,
        new java.lang.String[] { "Properties", });
    // Index 22 selects PrivateIdentifier.
    internal_static_PrivateIdentifier_descriptor =
      getDescriptor().getMessageType(22);
    // Name alone, as in Identifier; the two messages keep separate descriptors and separate
    // tables.
    internal_static_PrivateIdentifier_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_PrivateIdentifier_descriptor,
        new java.lang.String[] { "Name", });
    // Index 23 selects NewExpression.
    internal_static_NewExpression_descriptor =
      getDescriptor().getMessageType(23);
    // Callee then Arguments; CallExpression's table adds Optional ahead of these two.
    internal_static_NewExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_NewExpression_descriptor,
        new java.lang.String[] { "Callee", "Arguments", });
    // Index 24 selects Super.
    internal_static_Super_descriptor =
      getDescriptor().getMessageType(24);
    // No names because Super has no fields or groups, so the table is built but resolves nothing.
    internal_static_Super_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_Super_descriptor,
        new java.lang.String[] { });
    // Index 25 selects MetaProperty.
    internal_static_MetaProperty_descriptor =
      getDescriptor().getMessageType(25);
    // Meta then Property, two accessors in declaration order.
    internal_static_MetaProperty_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_MetaProperty_descriptor,
        new java.lang.String[] { "Meta", "Property", });
    // Index 26 selects MemberExpression.
    internal_static_MemberExpression_descriptor =
      getDescriptor().getMessageType(26);
    // Object, Property, Computed, Optional: here Optional comes last, whereas CallExpression's
    // table lists Optional first.
    internal_static_MemberExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_MemberExpression_descriptor,
        new java.lang.String[] { "Object", "Property", "Computed", "Optional", });
    // Index 27 selects LogicalExpression.
    internal_static_LogicalExpression_descriptor =
      getDescriptor().getMessageType(27);
    // Operator, Left, Right, in the same order as the BinaryExpression and AssignmentExpression
    // tables.
    internal_static_LogicalExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_LogicalExpression_descriptor,
        new java.lang.String[] { "Operator", "Left", "Right", });
    // Index 28 selects ImportExpression.
    internal_static_ImportExpression_descriptor =
      getDescriptor().getMessageType(28);
    // Source is the only name, so one accessor is resolved.
    internal_static_ImportExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ImportExpression_descriptor,
        new java.lang.String[] { "Source", });
    // Index 29 selects BlockStatement.
    internal_static_BlockStatement_descriptor =
      getDescriptor().getMessageType(29);
    // Body alone; ClassBody, StaticBlock and TSModuleBlock also each have a single name, Body.
    internal_static_BlockStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_BlockStatement_descriptor,
        new java.lang.String[] { "Body", });
    // Index 30 selects ConditionalExpression.
    internal_static_ConditionalExpression_descriptor =
      getDescriptor().getMessageType(30);
    // Test, Alternate, Consequent: Alternate comes before Consequent here, the reverse of
    // IfStatement's table, because each follows its own declaration order.
    internal_static_ConditionalExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ConditionalExpression_descriptor,
        new java.lang.String[] { "Test", "Alternate", "Consequent", });
    // Index 31 selects ClassExpression.
    internal_static_ClassExpression_descriptor =
      getDescriptor().getMessageType(31);
    // Id, SuperClass, Body; ClassDeclaration at index 44 lists the same three names in the same
    // order.
    internal_static_ClassExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ClassExpression_descriptor,
        new java.lang.String[] { "Id", "SuperClass", "Body", });
    // Index 32 selects ClassBody.
    internal_static_ClassBody_descriptor =
      getDescriptor().getMessageType(32);
    // A single Body name, so the table holds one accessor.
    internal_static_ClassBody_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ClassBody_descriptor,
        new java.lang.String[] { "Body", });
    // Index 33 selects StaticBlock.
    internal_static_StaticBlock_descriptor =
      getDescriptor().getMessageType(33);
    // Body alone, as in ClassBody; each still needs its own table because accessors are bound to
    // one descriptor.
    internal_static_StaticBlock_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_StaticBlock_descriptor,
        new java.lang.String[] { "Body", });
    // Index 34 selects PropertyDefinition.
    internal_static_PropertyDefinition_descriptor =
      getDescriptor().getMessageType(34);
    // Key, Value, Computed, Static: four names and no Kind, which is where this table differs from
    // MethodDefinition's five.
    internal_static_PropertyDefinition_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_PropertyDefinition_descriptor,
        new java.lang.String[] { "Key", "Value", "Computed", "Static", });
    // Index 35 selects MethodDefinition.
    internal_static_MethodDefinition_descriptor =
      getDescriptor().getMessageType(35);
    // Five names: Key, Value, Kind, Computed, Static; Kind sits third, between Value and Computed.
    internal_static_MethodDefinition_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_MethodDefinition_descriptor,
        new java.lang.String[] { "Key", "Value", "Kind", "Computed", "Static", });
    // Index 36 selects ChainExpression.
    internal_static_ChainExpression_descriptor =
      getDescriptor().getMessageType(36);
    // Expression is the only name.
    internal_static_ChainExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ChainExpression_descriptor,
        new java.lang.String[] { "Expression", });
    // Index 37 selects CallExpression.
    internal_static_CallExpression_descriptor =
      getDescriptor().getMessageType(37);
    // Optional, Callee, Arguments: Optional comes first here, so the order cannot be copied from
    // NewExpression's or MemberExpression's table.
    internal_static_CallExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_CallExpression_descriptor,
        new java.lang.String[] { "Optional", "Callee", "Arguments", });
    // Index 38 selects BinaryExpression.
    internal_static_BinaryExpression_descriptor =
      getDescriptor().getMessageType(38);
    // Operator, Left, Right, three accessors in declaration order.
    internal_static_BinaryExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_BinaryExpression_descriptor,
        new java.lang.String[] { "Operator", "Left", "Right", });
    // Index 39 selects AwaitExpression.
    internal_static_AwaitExpression_descriptor =
      getDescriptor().getMessageType(39);
    // A single Argument name.
    internal_static_AwaitExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_AwaitExpression_descriptor,
        new java.lang.String[] { "Argument", });
    // Index 40 selects AssignmentExpression.
    internal_static_AssignmentExpression_descriptor =
      getDescriptor().getMessageType(40);
    // Operator, Left, Right, the same order as BinaryExpression and LogicalExpression.
    internal_static_AssignmentExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_AssignmentExpression_descriptor,
        new java.lang.String[] { "Operator", "Left", "Right", });
    // Index 41 selects ArrowFunctionExpression.
    internal_static_ArrowFunctionExpression_descriptor =
      getDescriptor().getMessageType(41);
    // Five names, starting with Expression where the two function tables start with Id; Body,
    // Params, Generator and Async follow in the same order in all three.
    internal_static_ArrowFunctionExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ArrowFunctionExpression_descriptor,
        new java.lang.String[] { "Expression", "Body", "Params", "Generator", "Async", });
    // Index 42 selects ArrayExpression.
    internal_static_ArrayExpression_descriptor =
      getDescriptor().getMessageType(42);
    // Elements alone, the same single name as ArrayPattern.
    internal_static_ArrayExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ArrayExpression_descriptor,
        new java.lang.String[] { "Elements", });
    // Index 43 selects ArrayElement, the only message after Node with no matching member in Node's
    // table.
    internal_static_ArrayElement_descriptor =
      getDescriptor().getMessageType(43);
    // The single name Element; with no group following, the table holds one field accessor.
    internal_static_ArrayElement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ArrayElement_descriptor,
        new java.lang.String[] { "Element", });
    // Index 44 selects ClassDeclaration.
    internal_static_ClassDeclaration_descriptor =
      getDescriptor().getMessageType(44);
    // Id, SuperClass, Body, mirroring ClassExpression's table name for name.
    internal_static_ClassDeclaration_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ClassDeclaration_descriptor,
        new java.lang.String[] { "Id", "SuperClass", "Body", });
    // Index 45 selects FunctionDeclaration.
    internal_static_FunctionDeclaration_descriptor =
      getDescriptor().getMessageType(45);
    // Id, Body, Params, Generator, Async; FunctionExpression at index 74 has this exact list.
    internal_static_FunctionDeclaration_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_FunctionDeclaration_descriptor,
        new java.lang.String[] { "Id", "Body", "Params", "Generator", "Async", });
    // Index 46 selects ExportNamedDeclaration.
    internal_static_ExportNamedDeclaration_descriptor =
      getDescriptor().getMessageType(46);
    // Declaration, Specifiers, Source, three accessors in declaration order.
    internal_static_ExportNamedDeclaration_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ExportNamedDeclaration_descriptor,
        new java.lang.String[] { "Declaration", "Specifiers", "Source", });
    // Index 47 selects ExportSpecifier.
    internal_static_ExportSpecifier_descriptor =
      getDescriptor().getMessageType(47);
    // Exported then Local, where ImportSpecifier has Imported then Local.
    internal_static_ExportSpecifier_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ExportSpecifier_descriptor,
        new java.lang.String[] { "Exported", "Local", });
    // Index 48 selects VariableDeclaration.
    internal_static_VariableDeclaration_descriptor =
      getDescriptor().getMessageType(48);
    // Declarations comes before Kind.
    internal_static_VariableDeclaration_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_VariableDeclaration_descriptor,
        new java.lang.String[] { "Declarations", "Kind", });
    // Index 49 selects VariableDeclarator.
    internal_static_VariableDeclarator_descriptor =
      getDescriptor().getMessageType(49);
    // Id then Init, two accessors.
    internal_static_VariableDeclarator_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_VariableDeclarator_descriptor,
        new java.lang.String[] { "Id", "Init", });
    // Index 50 selects ImportDeclaration.
    internal_static_ImportDeclaration_descriptor =
      getDescriptor().getMessageType(50);
    // Specifiers before Source, while ExportNamedDeclaration puts Declaration ahead of both.
    internal_static_ImportDeclaration_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ImportDeclaration_descriptor,
        new java.lang.String[] { "Specifiers", "Source", });
    // Index 51 selects ImportNamespaceSpecifier.
    internal_static_ImportNamespaceSpecifier_descriptor =
      getDescriptor().getMessageType(51);
    // Local is the only name; ImportDefaultSpecifier's table is identical.
    internal_static_ImportNamespaceSpecifier_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ImportNamespaceSpecifier_descriptor,
        new java.lang.String[] { "Local", });
    // Index 52 selects ImportDefaultSpecifier.
    internal_static_ImportDefaultSpecifier_descriptor =
      getDescriptor().getMessageType(52);
    // A single Local name.
    internal_static_ImportDefaultSpecifier_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ImportDefaultSpecifier_descriptor,
        new java.lang.String[] { "Local", });
    // Index 53 selects ImportSpecifier.
    internal_static_ImportSpecifier_descriptor =
      getDescriptor().getMessageType(53);
    // Imported then Local.
    internal_static_ImportSpecifier_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ImportSpecifier_descriptor,
        new java.lang.String[] { "Imported", "Local", });
    // Index 54 selects ForOfStatement.
    internal_static_ForOfStatement_descriptor =
      getDescriptor().getMessageType(54);
    // Await, Left, Right, Body: four names, Await first; ForInStatement's table is the same list
    // without Await.
    internal_static_ForOfStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ForOfStatement_descriptor,
        new java.lang.String[] { "Await", "Left", "Right", "Body", });
    // Index 55 selects ForInStatement.
    internal_static_ForInStatement_descriptor =
      getDescriptor().getMessageType(55);
    // Left, Right, Body, three accessors.
    internal_static_ForInStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ForInStatement_descriptor,
        new java.lang.String[] { "Left", "Right", "Body", });
    // Index 56 selects ForStatement.
    internal_static_ForStatement_descriptor =
      getDescriptor().getMessageType(56);
    // Init, Test, Update, Body, four accessors in declaration order.
    internal_static_ForStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ForStatement_descriptor,
        new java.lang.String[] { "Init", "Test", "Update", "Body", });
    // Index 57 selects DoWhileStatement.
    internal_static_DoWhileStatement_descriptor =
      getDescriptor().getMessageType(57);
    // Body comes before Test, the reverse of WhileStatement's table, so the two lists cannot be
    // swapped.
    internal_static_DoWhileStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_DoWhileStatement_descriptor,
        new java.lang.String[] { "Body", "Test", });
    // Index 58 selects WhileStatement.
    internal_static_WhileStatement_descriptor =
      getDescriptor().getMessageType(58);
    // Test then Body.
    internal_static_WhileStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_WhileStatement_descriptor,
        new java.lang.String[] { "Test", "Body", });
    // Index 59 selects TryStatement.
    internal_static_TryStatement_descriptor =
      getDescriptor().getMessageType(59);
    // Block, Handler, Finalizer, three accessors.
    internal_static_TryStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_TryStatement_descriptor,
        new java.lang.String[] { "Block", "Handler", "Finalizer", });
    // Index 60 selects CatchClause.
    internal_static_CatchClause_descriptor =
      getDescriptor().getMessageType(60);
    // Param then Body.
    internal_static_CatchClause_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_CatchClause_descriptor,
        new java.lang.String[] { "Param", "Body", });
    // Index 61 selects ThrowStatement.
    internal_static_ThrowStatement_descriptor =
      getDescriptor().getMessageType(61);
    // A single Argument name.
    internal_static_ThrowStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ThrowStatement_descriptor,
        new java.lang.String[] { "Argument", });
    // Index 62 selects SwitchStatement.
    internal_static_SwitchStatement_descriptor =
      getDescriptor().getMessageType(62);
    // Discriminant then Cases.
    internal_static_SwitchStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_SwitchStatement_descriptor,
        new java.lang.String[] { "Discriminant", "Cases", });
    // Index 63 selects SwitchCase.
    internal_static_SwitchCase_descriptor =
      getDescriptor().getMessageType(63);
    // Test then Consequent.
    internal_static_SwitchCase_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_SwitchCase_descriptor,
        new java.lang.String[] { "Test", "Consequent", });
    // Index 64 selects IfStatement.
    internal_static_IfStatement_descriptor =
      getDescriptor().getMessageType(64);
    // Test, Consequent, Alternate, the reverse of ConditionalExpression's middle pair.
    internal_static_IfStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_IfStatement_descriptor,
        new java.lang.String[] { "Test", "Consequent", "Alternate", });
    // Index 65 selects ContinueStatement.
    internal_static_ContinueStatement_descriptor =
      getDescriptor().getMessageType(65);
    // Label alone, the same single name as BreakStatement's table.
    internal_static_ContinueStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ContinueStatement_descriptor,
        new java.lang.String[] { "Label", });
    // Index 66 selects BreakStatement.
    internal_static_BreakStatement_descriptor =
      getDescriptor().getMessageType(66);
    // A single Label name.
    internal_static_BreakStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_BreakStatement_descriptor,
        new java.lang.String[] { "Label", });
    // Index 67 selects LabeledStatement.
    internal_static_LabeledStatement_descriptor =
      getDescriptor().getMessageType(67);
    // Label then Body.
    internal_static_LabeledStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_LabeledStatement_descriptor,
        new java.lang.String[] { "Label", "Body", });
    // Index 68 selects ReturnStatement.
    internal_static_ReturnStatement_descriptor =
      getDescriptor().getMessageType(68);
    // A single Argument name.
    internal_static_ReturnStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ReturnStatement_descriptor,
        new java.lang.String[] { "Argument", });
    // Index 69 selects WithStatement.
    internal_static_WithStatement_descriptor =
      getDescriptor().getMessageType(69);
    // Object then Body.
    internal_static_WithStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_WithStatement_descriptor,
        new java.lang.String[] { "Object", "Body", });
    // Index 70 selects DebuggerStatement.
    internal_static_DebuggerStatement_descriptor =
      getDescriptor().getMessageType(70);
    // Empty name array because DebuggerStatement has no fields or groups, so no accessors are
    // resolved.
    internal_static_DebuggerStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_DebuggerStatement_descriptor,
        new java.lang.String[] { });
    // Index 71 selects EmptyStatement.
    internal_static_EmptyStatement_descriptor =
      getDescriptor().getMessageType(71);
    // No names and therefore no accessors; like DebuggerStatement, only its Node member marks such
    // a node.
    internal_static_EmptyStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_EmptyStatement_descriptor,
        new java.lang.String[] { });
    // Index 72 selects ExpressionStatement.
    internal_static_ExpressionStatement_descriptor =
      getDescriptor().getMessageType(72);
    // Expression then Directive, two accessors and no group name.
    internal_static_ExpressionStatement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ExpressionStatement_descriptor,
        new java.lang.String[] { "Expression", "Directive", });
    // Index 73 selects TemplateElement.
    internal_static_TemplateElement_descriptor =
      getDescriptor().getMessageType(73);
    // Tail, Cooked, Raw, three accessors in declaration order.
    internal_static_TemplateElement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_TemplateElement_descriptor,
        new java.lang.String[] { "Tail", "Cooked", "Raw", });
    // Index 74 selects FunctionExpression.
    internal_static_FunctionExpression_descriptor =
      getDescriptor().getMessageType(74);
    // The same five names in the same order as FunctionDeclaration's table.
    internal_static_FunctionExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_FunctionExpression_descriptor,
        new java.lang.String[] { "Id", "Body", "Params", "Generator", "Async", });
    // Index 75 selects ExportAssignment.
    internal_static_ExportAssignment_descriptor =
      getDescriptor().getMessageType(75);
    // Expression is the only name.
    internal_static_ExportAssignment_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ExportAssignment_descriptor,
        new java.lang.String[] { "Expression", });
    // Index 76 selects TSImportEqualsDeclaration.
    internal_static_TSImportEqualsDeclaration_descriptor =
      getDescriptor().getMessageType(76);
    // Id, ModuleReference, ImportKind, three accessors.
    internal_static_TSImportEqualsDeclaration_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_TSImportEqualsDeclaration_descriptor,
        new java.lang.String[] { "Id", "ModuleReference", "ImportKind", });
    // Index 77 selects TSQualifiedName.
    internal_static_TSQualifiedName_descriptor =
      getDescriptor().getMessageType(77);
    // Left then Right.
    internal_static_TSQualifiedName_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_TSQualifiedName_descriptor,
        new java.lang.String[] { "Left", "Right", });
    // Index 78 selects TSExternalModuleReference.
    internal_static_TSExternalModuleReference_descriptor =
      getDescriptor().getMessageType(78);
    // A single Expression name.
    internal_static_TSExternalModuleReference_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_TSExternalModuleReference_descriptor,
        new java.lang.String[] { "Expression", });
    // Index 79 selects TSModuleBlock.
    internal_static_TSModuleBlock_descriptor =
      getDescriptor().getMessageType(79);
    // A single Body name.
    internal_static_TSModuleBlock_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_TSModuleBlock_descriptor,
        new java.lang.String[] { "Body", });
    // Index 80 selects TSModuleDeclaration.
    internal_static_TSModuleDeclaration_descriptor =
      getDescriptor().getMessageType(80);
    // Id, Body, Kind, with Kind last.
    internal_static_TSModuleDeclaration_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_TSModuleDeclaration_descriptor,
        new java.lang.String[] { "Id", "Body", "Kind", });
    // Index 81 selects TSParameterProperty.
    internal_static_TSParameterProperty_descriptor =
      getDescriptor().getMessageType(81);
    // Accessibility, Readonly, Parameter, three accessors.
    internal_static_TSParameterProperty_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_TSParameterProperty_descriptor,
        new java.lang.String[] { "Accessibility", "Readonly", "Parameter", });
    // Index 82 selects JSXElement, the first of the sixteen JSX messages, which run to index 97
    // except for UnknownNode at the end.
    internal_static_JSXElement_descriptor =
      getDescriptor().getMessageType(82);
    // OpeningElement, ClosingElement, Children.
    internal_static_JSXElement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_JSXElement_descriptor,
        new java.lang.String[] { "OpeningElement", "ClosingElement", "Children", });
    // Index 83 selects JSXFragment.
    internal_static_JSXFragment_descriptor =
      getDescriptor().getMessageType(83);
    // OpeningFragment, ClosingFragment, Children, the same shape as JSXElement's list.
    internal_static_JSXFragment_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_JSXFragment_descriptor,
        new java.lang.String[] { "OpeningFragment", "ClosingFragment", "Children", });
    // Index 84 selects JSXOpeningElement.
    internal_static_JSXOpeningElement_descriptor =
      getDescriptor().getMessageType(84);
    // Name, Attributes, SelfClosing, TypeArguments, four accessors.
    internal_static_JSXOpeningElement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_JSXOpeningElement_descriptor,
        new java.lang.String[] { "Name", "Attributes", "SelfClosing", "TypeArguments", });
    // Index 85 selects JSXClosingElement.
    internal_static_JSXClosingElement_descriptor =
      getDescriptor().getMessageType(85);
    // A single Name.
    internal_static_JSXClosingElement_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_JSXClosingElement_descriptor,
        new java.lang.String[] { "Name", });
    // Index 86 selects JSXOpeningFragment.
    internal_static_JSXOpeningFragment_descriptor =
      getDescriptor().getMessageType(86);
    // Empty name array because JSXOpeningFragment has no fields or groups.
    internal_static_JSXOpeningFragment_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_JSXOpeningFragment_descriptor,
        new java.lang.String[] { });
    // Index 87 selects JSXClosingFragment.
    internal_static_JSXClosingFragment_descriptor =
      getDescriptor().getMessageType(87);
    // No names and no accessors, just like JSXOpeningFragment.
    internal_static_JSXClosingFragment_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_JSXClosingFragment_descriptor,
        new java.lang.String[] { });
    // Index 88 selects JSXAttribute.
    internal_static_JSXAttribute_descriptor =
      getDescriptor().getMessageType(88);
    // Name then Value.
    internal_static_JSXAttribute_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_JSXAttribute_descriptor,
        new java.lang.String[] { "Name", "Value", });
    // Index 89 selects JSXIdentifier.
    internal_static_JSXIdentifier_descriptor =
      getDescriptor().getMessageType(89);
    // A single Name.
    internal_static_JSXIdentifier_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_JSXIdentifier_descriptor,
        new java.lang.String[] { "Name", });
    // Index 90 selects JSXMemberExpression.
    internal_static_JSXMemberExpression_descriptor =
      getDescriptor().getMessageType(90);
    // Object then Property, without MemberExpression's Computed and Optional.
    internal_static_JSXMemberExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_JSXMemberExpression_descriptor,
        new java.lang.String[] { "Object", "Property", });
    // Index 91 selects JSXNamespacedName.
    internal_static_JSXNamespacedName_descriptor =
      getDescriptor().getMessageType(91);
    // Name then Namespace.
    internal_static_JSXNamespacedName_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_JSXNamespacedName_descriptor,
        new java.lang.String[] { "Name", "Namespace", });
    // Index 92 selects JSXSpreadAttribute.
    internal_static_JSXSpreadAttribute_descriptor =
      getDescriptor().getMessageType(92);
    // A single Argument name.
    internal_static_JSXSpreadAttribute_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_JSXSpreadAttribute_descriptor,
        new java.lang.String[] { "Argument", });
    // Index 93 selects JSXExpressionContainer.
    internal_static_JSXExpressionContainer_descriptor =
      getDescriptor().getMessageType(93);
    // A single Expression name.
    internal_static_JSXExpressionContainer_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_JSXExpressionContainer_descriptor,
        new java.lang.String[] { "Expression", });
    // Index 94 selects JSXSpreadChild.
    internal_static_JSXSpreadChild_descriptor =
      getDescriptor().getMessageType(94);
    // A single Expression name, as in JSXExpressionContainer.
    internal_static_JSXSpreadChild_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_JSXSpreadChild_descriptor,
        new java.lang.String[] { "Expression", });
    // Index 95 selects JSXText.
    internal_static_JSXText_descriptor =
      getDescriptor().getMessageType(95);
    // Raw then Value, two accessors.
    internal_static_JSXText_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_JSXText_descriptor,
        new java.lang.String[] { "Raw", "Value", });
    // Index 96 selects JSXEmptyExpression.
    internal_static_JSXEmptyExpression_descriptor =
      getDescriptor().getMessageType(96);
    // Empty name array, so no accessors are resolved.
    internal_static_JSXEmptyExpression_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_JSXEmptyExpression_descriptor,
        new java.lang.String[] { });
    // Index 97 is the last lookup; a 99th message in the schema would need an index-98 lookup and
    // a new pair of fields.
    internal_static_UnknownNode_descriptor =
      getDescriptor().getMessageType(97);
    // No names because UnknownNode has no fields or groups.
    internal_static_UnknownNode_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_UnknownNode_descriptor,
        new java.lang.String[] { });
    // Runs last, after every descriptor and table has been captured, so the feature settings of
    // all descriptors in the file are resolved and fixed before class initialization finishes and
    // any caller can read them.
    descriptor.resolveAllFeaturesImmutable();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
