/*
 * Parses one type line into a scope, a name and a list of members, each an offset paired with a
 * symbol parsed by SymbolRecord, and hands these parts back unchanged through its getters.
 */
package sdcc.cdb;

import java.util.ArrayList;
import java.util.List;

import sdcc.CDBParser;

public class TypeRecord implements Record {

    private final String scope;
    private final String name;
    private final List<TypeMember> members;

    public TypeRecord(String scope, String name, List<TypeMember> members) {
        this.scope = scope;
        this.name = name;
        this.members = members;
    }

    public static TypeRecord from(String line) {
        String scope = CDBParser.nextToken(line, '$');
        String temp = line.substring(scope.length() + 1);
        String name = CDBParser.nextToken(temp, '[');
        temp = temp.substring(name.length() + 1);
        List<TypeMember> members = new ArrayList<TypeMember>();

        while (!temp.isEmpty() && temp.charAt(0) == '(') {
            // When no ")(" follows, indexOf gives -1, which the 0xFFFF mask turns into 65535, so
            // the minimum picks ")]" and this member is the last.
            int end = Math.min(temp.indexOf(")]"), temp.indexOf(")(") & 0xFFFF);
            // The member text runs from just past '{' up to its closing ')', with the number
            // before '}' and the symbol text after it.
            String member = temp.substring(temp.indexOf('{') + 1, end);

            String offset = CDBParser.nextToken(member, '}');

            SymbolRecord symbol = SymbolRecord.from(member.substring(offset.length() + 1));

            members.add(new TypeMember(Integer.parseInt(offset), symbol));
            // Skipping past ')' leaves either the next '(' member or the closing ']', which ends
            // the loop.
            temp = temp.substring(end + 1);
        }

        return new TypeRecord(scope, name, members);
    }

    public String getScope() {
        return scope;
    }

    public String getName() {
        return name;
    }

    public List<TypeMember> getMembers() {
        return members;
    }

    public static class TypeMember {

        final int offset;
        final SymbolRecord record;

        public TypeMember(int offset, SymbolRecord record) {
            this.offset = offset;
            this.record = record;
        }

        public int getOffset() {
            return offset;
        }

        public SymbolRecord getRecord() {
            return record;
        }
    }
}
