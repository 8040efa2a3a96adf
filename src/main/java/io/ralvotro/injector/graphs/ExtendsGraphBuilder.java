/*
 * Collects the file list and the two decision strategies through chained setters, then hands them
 * to the ExtendsGraph constructor in build, which does all the graph work at once.
 */
package io.ralvotro.injector.graphs;

import java.util.ArrayList;

public class ExtendsGraphBuilder {
    private ArrayList<String> fileList;
    private DecisionInjectClass decisionInjectClass;
    private DecisionInjectMethod decisionInjectMethod;

    public ExtendsGraphBuilder addFileList(ArrayList<String> fileList){
        this.fileList = fileList;
        return this;
    }

    public ExtendsGraphBuilder addDecisionInjectMethod(DecisionInjectMethod decisionInjectMethod){
        this.decisionInjectMethod = decisionInjectMethod;
        return this;
    }

    public ExtendsGraphBuilder addDecisionInjectClass(DecisionInjectClass decisionInjectClass){
        this.decisionInjectClass =  decisionInjectClass;
        return this;
    }

    /**
     * Fields never set are passed as null; each call runs the full scan again.
     */
    public ExtendsGraph build(){
        return new ExtendsGraph(fileList, decisionInjectClass, decisionInjectMethod);
    }
}
