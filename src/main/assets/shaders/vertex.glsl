#version 300 es
uniform mat4 projection;
uniform mat4 view;
uniform mat4 model;
uniform vec3 lightPosition;

in vec3 position;
in vec3 vertexNormal;
in vec4 color;
in vec2 textureCoord;
in vec3 barycentricCoord;

out vec4 vColor;
out vec2 vTextureCoord;
out vec3 vBarycentric;
out float vLight;

void main() {
    vec4 worldPosition = model * vec4(position, 1.0);
    vec3 normal = normalize(mat3(model) * vertexNormal);
    vLight = 0.3 + 0.7 * max(dot(normal, normalize(lightPosition - worldPosition.xyz)), 0.0);
    vColor = color;
    vTextureCoord = textureCoord;
    vBarycentric = barycentricCoord;
    gl_Position = projection * view * worldPosition;
}
