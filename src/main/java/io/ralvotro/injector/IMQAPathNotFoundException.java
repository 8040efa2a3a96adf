/*
 * Unchecked exception for a configured path that does not exist. Its message starts with "not
 * found " and the path, then gives Korean guidance listing the gradle.properties keys
 * project.home, project.java.path, project.kotlin.path and project.manifest.path.
 */
package io.ralvotro.injector;

public class IMQAPathNotFoundException extends RuntimeException {

    public IMQAPathNotFoundException(String path) {
        super("not found " + path + "" +
                "\nIMQA설정한 경로가 실제 존재하지 않습니다" +
                "\n다음 설정을 확인해주세요" +
                "\n\ngradle.properties에 추가된 \n   - project.home\n   - project.java.path\n   - project.kotlin.path\n   - project.manifest.path" +
                "\n경로에 문제가 있습니다\n" +
                "\nhttps://docs.vendor.example/installation/aos-sdk/mpm-sdk-install 를 통해 설치를 확인해주세요." +
                "\n해결이 되지 않는 경우 https://support.vendor.example 또는 support@vendor.example로 기술지원을 요청주세요\n");
    }
}
